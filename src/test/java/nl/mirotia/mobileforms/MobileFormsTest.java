package nl.mirotia.mobileforms;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.MutableContextWrapper;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class MobileFormsTest
{
  private MobileFormsApplication app;

  @Before
  public void setUp()
  {
    app = (MobileFormsApplication)RuntimeEnvironment.getApplication();
    new MobileformsPreferences( app ).setServerName( "forms.example" );
  }

  @After
  public void tearDown()
  {
    // Stops Cordova's 20 s load time-out, which would fire in a later test
    if ( app.getWebView() != null )
      app.getWebView().stopLoading();
  }

  private MobileForms open()
  {
    MobileForms activity = Robolectric.buildActivity( MobileForms.class ).setup().get();
    ShadowLooper.idleMainLooper();
    return activity;
  }

  private WebView webView()
  {
    return app.getSystemWebView();
  }

  private WebViewClient engine()
  {
    return shadowOf( webView() ).getWebViewClient();
  }

  private String lastLoadedUrl()
  {
    return shadowOf( webView() ).getLastLoadedUrl();
  }

  private DialogFragment dialog( MobileForms activity, String tag )
  {
    // Showing a dialog fragment commits its transaction later, so the looper is idled before the
    // tag lookup or it would return null.
    ShadowLooper.idleMainLooper();
    return (DialogFragment)activity.getSupportFragmentManager().findFragmentByTag( tag );
  }

  private void click( DialogFragment fragment, int button )
  {
    ((AlertDialog)fragment.getDialog()).getButton( button ).performClick();
    // Idling after the click lets whatever the button's listener posts (a new load, another
    // dialog) happen before the caller asserts.
    ShadowLooper.idleMainLooper();
  }

  @Test
  public void openingShowsTheSharedViewAndLoadsTheStoredServer()
  {
    MobileForms activity = open();

    assertSame( app.getWebView().getView(), activity.findViewById( 100 ) );
    // The shared Cordova interface must point at the newest main screen so its messages reach this
    // activity.
    assertSame( activity, app.getCordovaInterface().getActivity() );
    assertEquals( "https://forms.example", lastLoadedUrl() );
  }

  @Test
  public void loadErrorOffersRetryAndTheServerSettings()
  {
    MobileForms activity = open();
    engine().onPageStarted( webView(), "https://forms.example", null );
    // Starting and then failing a load through the view's own client is what produces the
    // "onReceivedError" message that opens the retry dialog.
    engine().onReceivedError( webView(), WebViewClient.ERROR_HOST_LOOKUP, "unreachable", "https://forms.example" );

    // Loading a different URL first makes the retry visible: without it the last URL would already
    // be the server address and the next assert would pass with no reload.
    webView().loadUrl( "about:blank" );
    click( dialog( activity, "retry" ), DialogInterface.BUTTON_POSITIVE );
    assertEquals( "https://forms.example", lastLoadedUrl() );

    // Cordova's own time-out reports the same message
    app.getWebView().getPluginManager().postMessage( "onReceivedError", null );
    // The negative button of the retry dialog leads to the server settings dialog instead of
    // reloading.
    click( dialog( activity, "retry" ), DialogInterface.BUTTON_NEGATIVE );
    assertNotNull( dialog( activity, "server" ) );
  }

  @Test
  public void serverDialogStoresTheNameAndLoadsFromIt()
  {
    MobileForms activity = open();
    MobileformsPreferences preferences = new MobileformsPreferences( app );

    activity.onSettings();
    DialogFragment server = dialog( activity, "server" );
    EditText text = server.getDialog().findViewById( R.id.txt_server );
    // The server dialog opens pre-filled with the stored name.
    assertEquals( "forms.example", text.getText().toString() );
    text.setText( "other.example" );
    click( server, DialogInterface.BUTTON_POSITIVE );

    assertEquals( "other.example", preferences.getServerName() );
    assertEquals( "https://other.example", lastLoadedUrl() );

    activity.onSettings();
    text = dialog( activity, "server" ).getDialog().findViewById( R.id.txt_server );
    text.setText( "third.example" );
    // Pressing Done on the keyboard must store and load the name just like the positive button.
    text.onEditorAction( EditorInfo.IME_ACTION_DONE );

    assertEquals( "third.example", preferences.getServerName() );
    assertEquals( "https://third.example", lastLoadedUrl() );
  }

  @Test
  public void laterMainScreenReusesTheLoadedView()
  {
    MobileForms first = open();
    engine().onPageStarted( webView(), "https://forms.example", null );
    // Finishing the page sets the application's loaded flag, which tells later main screens not to
    // load again.
    engine().onPageFinished( webView(), "https://forms.example" );
    assertTrue( app.getPageLoaded() );

    // As with the retry test, a marker URL shows whether the second screen reloads; it must stay
    // "about:blank".
    webView().loadUrl( "about:blank" );
    MobileForms second = open();

    assertEquals( "about:blank", lastLoadedUrl() );
    assertSame( app.getWebView().getView(), second.findViewById( 100 ) );
    // The view moved into the second screen, so the first one no longer finds it.
    assertNull( first.findViewById( 100 ) );
    assertSame( second, app.getCordovaInterface().getActivity() );
    // The web view's context wrapper is pointed at the newest screen as well.
    assertSame( second, ((MutableContextWrapper)webView().getContext()).getBaseContext() );
  }

  @Test
  public void exitCallClosesTheMainScreen()
  {
    MobileForms activity = open();

    // Calling Cordova's exitApp action sends the "exit" message, which finishes the main screen.
    app.getWebView().getPluginManager().exec( "CoreAndroid", "exitApp", "exit", "[]" );

    assertTrue( activity.isFinishing() );
  }
}
