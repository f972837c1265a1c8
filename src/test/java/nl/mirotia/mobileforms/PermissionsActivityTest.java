/*
 * Exercises the permissions screen, whose three switches mirror location, camera and storage
 * grants and whose buttons either request what is missing or go on to the main screen. Grants are
 * set on the application's shadow before open(), so the screen reads them while it is created;
 * requests are read back from the activity shadow rather than answered by a real system dialog.
 * Storage depends on the platform level: from API 33 on it is the media images grant, below that
 * it needs both external storage read and write. A hidden gesture on the camera text switches the
 * stored server between two hosts, checked here by counting presses.
 */
package nl.mirotia.mobileforms;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class PermissionsActivityTest
{
  private MobileFormsApplication app;

  @Before
  public void setUp()
  {
    app = (MobileFormsApplication)RuntimeEnvironment.getApplication();
  }

  private PermissionsActivity open()
  {
    return Robolectric.buildActivity( PermissionsActivity.class ).setup().get();
  }

  private boolean checked( PermissionsActivity activity, int id )
  {
    return ((Switch)activity.findViewById( id )).isChecked();
  }

  private String[] lastRequest( PermissionsActivity activity )
  {
    // Returns only the permissions of the most recent request, so each test checks just what its
    // last action asked for.
    return shadowOf( activity ).getLastRequestedPermission().requestedPermissions;
  }

  @Test
  public void openingShowsTheGrantedState()
  {
    // With API 33 or higher, READ_MEDIA_IMAGES alone makes the storage switch show as on.
    shadowOf( app ).grantPermissions( Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES );

    PermissionsActivity activity = open();

    assertFalse( checked( activity, R.id.locationSwitch ) );
    assertTrue( checked( activity, R.id.cameraSwitch ) );
    assertTrue( checked( activity, R.id.storageSwitch ) );
  }

  @Test
  public void switchTurnedOnRequestsItsPermission()
  {
    PermissionsActivity activity = open();

    ((Switch)activity.findViewById( R.id.locationSwitch )).setChecked( true );

    // Turning a switch on asks for that one permission only, not all that are missing.
    assertArrayEquals( new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, lastRequest( activity ) );
  }

  @Test
  public void belowApi33StorageNeedsReadAndWriteAndRequestsOnlyTheMissingOne()
  {
    int sdk = Build.VERSION.SDK_INT;
    // SDK_INT is a static final field, so it is set by reflection and restored in finally to keep
    // later tests on the real level.
    ReflectionHelpers.setStaticField( Build.VERSION.class, "SDK_INT", 32 );
    try
    {
      shadowOf( app ).grantPermissions( Manifest.permission.READ_EXTERNAL_STORAGE );
      PermissionsActivity activity = open();

      // Read alone is not enough below API 33: the storage switch stays off until write is granted
      // too.
      assertFalse( checked( activity, R.id.storageSwitch ) );
      ((Switch)activity.findViewById( R.id.storageSwitch )).setChecked( true );
      // Only the missing half of the pair is requested, here write, because read is already
      // granted.
      assertArrayEquals( new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, lastRequest( activity ) );
    }
    finally
    {
      ReflectionHelpers.setStaticField( Build.VERSION.class, "SDK_INT", sdk );
    }
  }

  @Test
  public void switchTurnedOffStaysOnAndOffersTheSettings()
  {
    shadowOf( app ).grantPermissions( Manifest.permission.CAMERA );
    PermissionsActivity activity = open();

    ((Switch)activity.findViewById( R.id.cameraSwitch )).setChecked( false );

    // A granted permission cannot be taken back from inside the app, so the switch springs back on
    // and a dialog offers the system settings.
    assertTrue( checked( activity, R.id.cameraSwitch ) );
    AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
    assertTrue( dialog.isShowing() );
    dialog.getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
    ShadowLooper.idleMainLooper();

    Intent intent = shadowOf( activity ).getNextStartedActivity();
    assertEquals( Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction() );
    // The settings screen opened is the app's own detail page, addressed by a "package" URI of
    // this package name.
    assertEquals( Uri.fromParts( "package", app.getPackageName(), null ), intent.getData() );
  }

  @Test
  public void continueRequestsWhatIsOffAndTheResultUpdatesTheButtons()
  {
    shadowOf( app ).grantPermissions( Manifest.permission.CAMERA );
    PermissionsActivity activity = open();
    Button buttonContinue = activity.findViewById( R.id.buttonContinue );
    Button buttonContinueWithout = activity.findViewById( R.id.buttonContinueWithout );

    // While anything is missing, the second button invites going on without permission and uses
    // the grey background.
    assertEquals( app.getString( R.string.continue_without_permission ), buttonContinueWithout.getText().toString() );
    assertEquals( R.drawable.grey_rounded_corner_button, shadowOf( buttonContinueWithout.getBackground() ).getCreatedFromResId() );

    buttonContinue.performClick();
    String[] requested = lastRequest( activity );
    // Camera is already granted, so continuing requests only location and media images, in that
    // order.
    assertArrayEquals( new String[]{ Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_MEDIA_IMAGES }, requested );

    // The shadow grant must change before the result callback, because the screen re-reads the
    // grants rather than trusting the result codes.
    shadowOf( app ).grantPermissions( requested );
    activity.onRequestPermissionsResult( 100, requested, new int[]{ 0, 0 } );

    assertTrue( checked( activity, R.id.locationSwitch ) );
    assertTrue( checked( activity, R.id.storageSwitch ) );
    // Once every permission is on, the continue button disappears and the other button turns into
    // a green close button.
    assertEquals( View.GONE, buttonContinue.getVisibility() );
    assertEquals( app.getString( R.string.close_permissions ), buttonContinueWithout.getText().toString() );
    assertEquals( R.drawable.green_rounded_corner_button, shadowOf( buttonContinueWithout.getBackground() ).getCreatedFromResId() );
  }

  @Test
  public void continueWithoutPermissionOpensTheMainScreen()
  {
    PermissionsActivity activity = open();

    activity.findViewById( R.id.buttonContinueWithout ).performClick();

    // Going on without permission starts the main screen and finishes this one so back does not
    // return here.
    assertEquals( MobileForms.class.getName(), shadowOf( activity ).getNextStartedActivity().getComponent().getClassName() );
    assertTrue( activity.isFinishing() );
  }

  @Test
  public void tenPressesOnTheCameraTextSwitchTheServer()
  {
    PermissionsActivity activity = open();
    View cameraAccess = activity.findViewById( R.id.cameraAccess );
    MobileformsPreferences preferences = new MobileformsPreferences( app );

    // Twenty presses cover two full rounds of ten: the first round switches to the test server,
    // the second back to live.
    for ( int press = 1; press <= 20; press++ )
    {
      cameraAccess.dispatchTouchEvent( MotionEvent.obtain( 0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0 ) );
      cameraAccess.dispatchTouchEvent( MotionEvent.obtain( 0, 0, MotionEvent.ACTION_UP, 0, 0, 0 ) );
      if ( press == 9 )
        assertNull( preferences.getServerName() );
      if ( press == 10 )
      {
        assertEquals( "test-server.example", preferences.getServerName() );
        assertEquals( "Development mode", ShadowToast.getTextOfLatestToast() );
      }
    }
    // By the twentieth press the name is the live server again, announced by its own toast.
    assertEquals( "live-server.example", preferences.getServerName() );
    assertEquals( "Live mode", ShadowToast.getTextOfLatestToast() );
  }
}
