package nl.mirotia.mobileforms;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Main screen: shows the application's shared Cordova web view with the web app from the stored
 * server.
 */
public class MobileForms extends AppCompatActivity implements RetryDialogFragment.RetryDialogListener,
                                                              SetupServerDialogFragment.SetupServerDialogListener
{
  private MobileFormsApplication  application;
  private MobileformsPreferences  preferences;

  @Override
  protected void onCreate( Bundle savedInstanceState )
  {
    super.onCreate( savedInstanceState );
    application = (MobileFormsApplication)getApplication();
    preferences = new MobileformsPreferences( this );

    application.registerActivityForCordova( this );

    // The view is shared, so an earlier main screen may still hold it
    View webView = application.getWebView().getView();
    if ( webView.getParent() != null )
      ((ViewGroup)webView.getParent()).removeView( webView );
    setContentView( webView );

    if ( !application.getPageLoaded() )
      loadServer( preferences.getServerName() );
  }

  private void loadServer( String serverName )
  {
    application.getWebView().loadUrl( "https://" + serverName );
  }

  /**
   * Receives every Cordova message through the application's Cordova interface.
   */
  public Object onMessage( String id, Object data )
  {
    if ( "onPageFinished".equals( id ) )
    {
      application.flagPageLoaded();
    }
    else if ( "onReceivedError".equals( id ) )
    {
      new RetryDialogFragment().show( getSupportFragmentManager(), "retry" );
    }
    else if ( "exit".equals( id ) )
    {
      finish();
    }
    return null;
  }

  @Override
  public void onRetrySelected()
  {
    loadServer( preferences.getServerName() );
  }

  @Override
  public void onSettings()
  {
    new SetupServerDialogFragment().show( getSupportFragmentManager(), "server" );
  }

  @Override
  public void onFinishEditDialog( String inputText )
  {
    loadServer( inputText );
  }
}
