/*
 * Covers the launcher screen that shows the privacy policy as a PDF and remembers acceptance in
 * default shared preferences under "privacy_policy_accepted". launch() starts it through the
 * package's launch intent, as a launcher would, and idles the looper so forwarding and PDF work
 * are done before assertions. Whether a PDF was opened is judged by the copy left in the cache
 * directory, since the copy happens before any rendering. Accepting forwards to the permissions
 * screen or, when all three permissions are already granted, straight to the main screen.
 */
package nl.mirotia.mobileforms;

import android.Manifest;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class StartupActivityTest
{
  private MobileFormsApplication app;

  @Before
  public void setUp()
  {
    // Every test reads and writes the real application's preferences, so each case sets only the
    // flags it needs.
    app = (MobileFormsApplication)RuntimeEnvironment.getApplication();
    // The PDF view decodes on an AsyncTask: run it at once
    ShadowPausedAsyncTask.overrideExecutor( Runnable::run );
  }

  private StartupActivity launch()
  {
    Intent intent = app.getPackageManager().getLaunchIntentForPackage( app.getPackageName() );
    StartupActivity activity = Robolectric.buildActivity( StartupActivity.class, intent ).setup().get();
    ShadowLooper.idleMainLooper();
    return activity;
  }

  private boolean accepted()
  {
    return PreferenceManager.getDefaultSharedPreferences( app ).getBoolean( "privacy_policy_accepted", false );
  }

  /**
   * The PDF view copies the asset it opens into the cache before its renderer reads it.
   */
  private boolean opened( String asset )
  {
    // The cache copy is named after the asset with "-pdfview.pdf" appended.
    return new File( app.getCacheDir(), asset + "-pdfview.pdf" ).exists();
  }

  @Test
  public void firstStartShowsThePolicyInTheDeviceLanguage()
  {
    StartupActivity activity = launch();

    assertEquals( app.getString( R.string.privacy_policy_activity_name ), activity.getTitle().toString() );
    assertNotNull( activity.findViewById( R.id.pdfView ) );
    // First start also stores the live server as the default server name.
    assertEquals( "live-server.example", new MobileformsPreferences( app ).getServerName() );
    assertTrue( opened( "privacy_policy_en.pdf" ) );
    // The rendering step logs "load pdf error" here, so the test relies on the cached copy rather
    // than on a drawn page.
    assertTrue( ShadowLog.getLogs().stream().anyMatch( log -> "load pdf error".equals( log.msg ) ) );
    // Only the policy for the current language is copied, so the Dutch file must not exist yet.
    assertFalse( opened( "privacy_policy_nl.pdf" ) );

    Locale locale = Locale.getDefault();
    try
    {
      // The default locale picks the policy file; it is restored in finally so other tests keep
      // English.
      Locale.setDefault( new Locale( "nl" ) );
      launch();
      assertTrue( opened( "privacy_policy_nl.pdf" ) );
    }
    finally
    {
      Locale.setDefault( locale );
    }
  }

  @Test
  public void acceptStoresTheFlagAndOpensPermissionsOrTheMainScreen()
  {
    StartupActivity activity = launch();
    activity.findViewById( R.id.buttonAcceptPrivacyPolicy ).performClick();

    assertTrue( accepted() );
    assertTrue( activity.isFinishing() );
    assertEquals( PermissionsActivity.class.getName(), shadowOf( activity ).getNextStartedActivity().getComponent().getClassName() );

    // Clearing the preferences resets the accepted flag so the second launch shows the policy
    // again.
    PreferenceManager.getDefaultSharedPreferences( app ).edit().clear().commit();
    shadowOf( app ).grantPermissions( Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                                      Manifest.permission.READ_MEDIA_IMAGES );
    activity = launch();
    activity.findViewById( R.id.buttonAcceptPrivacyPolicy ).performClick();

    // With location, camera and media images already granted, accepting skips the permissions
    // screen.
    assertEquals( MobileForms.class.getName(), shadowOf( activity ).getNextStartedActivity().getComponent().getClassName() );
  }

  @Test
  public void rejectClosesTheAppAndShowsThePolicyAgain()
  {
    StartupActivity activity = launch();
    activity.findViewById( R.id.buttonRejectPrivacyPolicy ).performClick();

    assertTrue( activity.isFinishing() );
    assertFalse( accepted() );

    activity = launch();
    // A rejected policy is not remembered: the next start shows it again and forwards nowhere.
    assertFalse( activity.isFinishing() );
    assertNull( shadowOf( activity ).getNextStartedActivity() );
  }

  @Test
  public void laterStartForwardsAtOnce()
  {
    PreferenceManager.getDefaultSharedPreferences( app ).edit().putBoolean( "privacy_policy_accepted", true ).commit();

    StartupActivity activity = launch();

    assertTrue( activity.isFinishing() );
    // With the flag already set the policy layout is never inflated; the screen finishes and
    // forwards straight away.
    assertNull( activity.findViewById( R.id.pdfView ) );
    assertEquals( PermissionsActivity.class.getName(), shadowOf( activity ).getNextStartedActivity().getComponent().getClassName() );
  }
}
