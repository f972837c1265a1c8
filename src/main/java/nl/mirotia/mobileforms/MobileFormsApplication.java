/*
 * Builds one Cordova web view for the whole process and hands it to each activity that registers,
 * so the page survives activity changes. The first call to registerActivityForCordova creates a
 * SystemWebView inside a MutableContextWrapper around that activity and wraps it in a
 * CordovaWebViewImpl. It then builds the Cordova interface and initialises the view with the
 * plugins from the app's Cordova config. Later calls only swap the wrapper's base context and the
 * interface's activity, so the view, its engine and its plugins stay the same. The getters return
 * null until the first registration, and the page-loaded flag is only ever set here, never
 * cleared.
 */
package nl.mirotia.mobileforms;

import android.app.Activity;
import android.app.Application;
import android.content.MutableContextWrapper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;

public class MobileFormsApplication extends Application
{
  /**
   * Null until the first registration; its nullness is what tells registerActivityForCordova
   * whether to build a new view or reuse this one.
   */
  protected CordovaWebView                _webView = null;
  protected ExtendedCordovaInterfaceImpl  _cordovaInterface;
  /**
   * Context the SystemWebView was built with; swapping its base context moves the view to a new
   * activity without rebuilding it.
   */
  protected MutableContextWrapper         _contextWrapper;
  protected Activity                      _mainActivity;
  protected SystemWebViewEngine           _systemWebViewEngine;
  protected SystemWebView                 _systemWebView;
  protected boolean                       _pageLoaded = false;

  public MobileFormsApplication()
  {
    super();
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  protected ArrayList<PluginEntry> getPluginEntries( Activity activity )
  {
    ConfigXmlParser parser = new ConfigXmlParser();
    parser.parse( activity );

    return parser.getPluginEntries();
  }

  protected ExtendedCordovaInterfaceImpl makeCordovaInterface( Activity activity )
  {
    // Messages from Cordova go to whatever activity the interface currently holds, so every
    // registered activity must be a MobileForms or the cast throws.
    return new ExtendedCordovaInterfaceImpl( activity )
            {
              @Override
              public Object onMessage( String id, Object data )
              {
                // Use the interface's current activity, which is replaced when another activity registers
                return ((MobileForms)this.activity).onMessage( id, data );
              }
            };
  }

  protected CordovaWebView makeWebView( CordovaWebViewEngine webViewEngine )
  {
    CordovaWebView webView = new CordovaWebViewImpl( webViewEngine );

    webView.getView().setId( 100 );
    webView.getView().setLayoutParams( new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,
                                                                     ViewGroup.LayoutParams.MATCH_PARENT ) );

    return webView;
  }

  protected CordovaWebViewEngine makeWebViewEngine( MutableContextWrapper context )
  {
    _systemWebView = new SystemWebView( context );
    _systemWebViewEngine = new SystemWebViewEngine( _systemWebView, new CordovaPreferences() );

    return _systemWebViewEngine;
  }

  public void registerActivityForCordova( Activity activity )
  {
    if ( _webView == null )
    {
      _mainActivity = activity;
      _webView = makeWebView( makeWebViewEngine( createMutableContext( activity ) ) );

      _cordovaInterface = makeCordovaInterface( activity );
      // init needs the interface and the plugin entries to set up the plugin manager, and
      // onCordovaInit is then handed that manager, so these two steps must stay in this order.
      _webView.init( _cordovaInterface, getPluginEntries( activity ), new CordovaPreferences() );
      _cordovaInterface.onCordovaInit( _webView.getPluginManager() );
    }
    else
    {
      // Reuse the existing web view and point it at the new activity
      _contextWrapper.setBaseContext( activity );
      _cordovaInterface.setActivity( activity );
    }
  }

  private MutableContextWrapper createMutableContext( Activity activity )
  {
    _contextWrapper = new MutableContextWrapper( activity );

    return _contextWrapper;
  }

  public CordovaWebView getWebView()
  {
    return _webView;
  }

  public CordovaInterfaceImpl getCordovaInterface()
  {
    return _cordovaInterface;
  }

  public SystemWebView getSystemWebView()
  {
    return _systemWebView;
  }

  public SystemWebViewEngine getSystemWebViewEngine()
  {
    return _systemWebViewEngine;
  }

  public boolean getPageLoaded()
  {
    return _pageLoaded;
  }

  public void flagPageLoaded()
  {
    _pageLoaded = true;
  }
}
