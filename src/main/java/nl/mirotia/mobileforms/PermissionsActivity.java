/*
 * Screen where the user grants location, camera and storage permissions before moving on to
 * MobileForms. Each switch mirrors whether its permissions are already granted. Turning one on
 * asks the system for the missing ones, while turning one off is undone and a dialog points to the
 * app settings. Every permission result re-reads the real grant state into the switches with their
 * listeners detached. updateUIBasedOnSwitchStates then shows either the request button or a close
 * button. Ten presses on the camera access text swap the stored server between two names.
 */
package nl.mirotia.mobileforms;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionsActivity extends AppCompatActivity
{
    /**
     * One request code serves every permission request; onRequestPermissionsResult does not check
     * it because it re-reads all grants anyway.
     */
    private static final int PERMISSION_REQUEST_CODE = 100;
    private MobileformsPreferences preferences;
    private Switch locationSwitch, cameraSwitch, storageSwitch;
    private Button buttonContinue, buttonContinueWithout;
    /**
     * Kept in fields so they can be reattached after being removed while switches are set from
     * code.
     */
    private CompoundButton.OnCheckedChangeListener  locationSwitchListener, cameraSwitchListener, storageSwitchListener;

    private TextView cameraAccessTextView;
    /**
     * Counts presses on the camera access text; reset to zero after each tenth press.
     */
    private int touchCount = 0;
    private final String LIVE_SERVER = "live-server.example";
    private final String DEV_SERVER = "test-server.example";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        preferences = new MobileformsPreferences( this );

        setContentView(R.layout.activity_permissions);

        cameraAccessTextView = findViewById(R.id.cameraAccess);
        cameraAccessTextView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Only ACTION_DOWN counts, so one tap adds one regardless of the move and up
                // events that follow.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    touchCount++;
                    if (touchCount == 10)
                    {
                        toggleServer();
                        touchCount = 0; //reset touch count
                    }
                }

                // Returning true consumes the down event, so later events of the same gesture keep
                // coming to this listener.
                return true; //event handled
            }
        });

        locationSwitch = findViewById( R.id.locationSwitch );
        cameraSwitch = findViewById( R.id.cameraSwitch );
        storageSwitch = findViewById( R.id.storageSwitch );
        buttonContinue = findViewById( R.id.buttonContinue );

        // Switches are set before their listeners are attached below, so this initial setChecked
        // call triggers no permission request or dialog.
        initializeSwitchStates();

        buttonContinue.setOnClickListener( new View.OnClickListener()
                                           {
                                               @Override
                                               public void onClick( View view )
                                               {
                                                   if ( !locationSwitch.isChecked() && !cameraSwitch.isChecked() && !storageSwitch.isChecked() )
                                                   {
                                                       navigateToMainApp();
                                                   }
                                                   else
                                                   {
                                                       requestPermissions();
                                                   }
                                               }
                                           }
        );

        locationSwitchListener = new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
            {
                handleSwitchChange( buttonView, isChecked, new String[]{ Manifest.permission.ACCESS_FINE_LOCATION } );
            }
        };

        cameraSwitchListener = new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
            {
                handleSwitchChange( buttonView, isChecked, new String[]{ Manifest.permission.CAMERA } );
            }
        };

        storageSwitchListener = new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
            {
                // Storage maps to different permissions by API level; this choice must match
                // initializeSwitchStates and requestPermissions so the switch reflects what was
                // asked for.
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU )
                {
                    handleSwitchChange( buttonView, isChecked, new String[]{ Manifest.permission.READ_MEDIA_IMAGES });
                }
                else
                {
                    // For versions below Android 13, listen for both READ_EXTERNAL_STORAGE and WRITE_EXTERNAL_STORAGE
                    handleSwitchChange( buttonView, isChecked, new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE });
                }

            }
        };

        locationSwitch.setOnCheckedChangeListener( locationSwitchListener );
        cameraSwitch.setOnCheckedChangeListener( cameraSwitchListener );
        storageSwitch.setOnCheckedChangeListener( storageSwitchListener );

        buttonContinueWithout = findViewById( R.id.buttonContinueWithout );
        buttonContinue.setOnClickListener( view -> requestPermissions() );
        buttonContinueWithout.setOnClickListener( view -> navigateToMainApp() );

        // Runs after the continue-without button is found, since it sets that button's text and
        // background.
        updateUIBasedOnSwitchStates();
    }

    /**
     * Sets each switch from the real grant state; before Android 13, storage counts as on only
     * when both read and write are granted.
     */
    private void initializeSwitchStates()
    {
        locationSwitch.setChecked( PermissionUtils.isPermissionGranted( this, Manifest.permission.ACCESS_FINE_LOCATION ) );
        cameraSwitch.setChecked( PermissionUtils.isPermissionGranted( this, Manifest.permission.CAMERA ) );

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU )
        {
            storageSwitch.setChecked( PermissionUtils.isPermissionGranted( this, Manifest.permission.READ_MEDIA_IMAGES ) );
        }
        else
        {
            storageSwitch.setChecked( PermissionUtils.isPermissionGranted( this, Manifest.permission.READ_EXTERNAL_STORAGE )
                                      && PermissionUtils.isPermissionGranted( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) );
        }
    }

    /**
     * With everything granted, the request button is hidden and the other button becomes a green
     * close button; otherwise both buttons show and the second stays grey with the
     * continue-without text.
     */
    private void updateUIBasedOnSwitchStates()
    {
        boolean allEnabled = locationSwitch.isChecked() && cameraSwitch.isChecked() && storageSwitch.isChecked();

        if ( allEnabled )
        {
            buttonContinue.setVisibility( View.GONE );
            buttonContinueWithout.setText( R.string.close_permissions );
            buttonContinueWithout.setBackground( getResources().getDrawable( R.drawable.green_rounded_corner_button ) );
        }
        else
        {
            buttonContinue.setVisibility( View.VISIBLE );
            buttonContinueWithout.setText( R.string.continue_without_permission );
            buttonContinueWithout.setBackground( getResources().getDrawable( R.drawable.grey_rounded_corner_button ) );
        }
    }

    /**
     * Turning a switch on requests only those of its permissions not yet granted, and if all are
     * already granted nothing is asked. The switch stays on while the request is pending, and
     * onRequestPermissionsResult later sets it back off if the user refuses.
     */
    private void handleSwitchChange( CompoundButton buttonView, boolean isChecked, String[] permissions )
    {
        if ( isChecked )
        {
            List<String> permissionsToRequest = new ArrayList<>();
            for ( String permission : permissions )
            {
                if ( !PermissionUtils.isPermissionGranted( this, permission ) )
                {
                    permissionsToRequest.add( permission );
                }
            }

            if ( !permissionsToRequest.isEmpty() )
            {
                ActivityCompat.requestPermissions( this, permissionsToRequest.toArray( new String[0] ), PERMISSION_REQUEST_CODE );
            }
        }
        else
        {
            // Granted permissions cannot be revoked from here, so keep the switch on
            buttonView.setOnCheckedChangeListener( null );
            // With the listener removed, forcing the switch back on cannot call this method again
            // and start another round.
            buttonView.setChecked( true );
            // The listener to restore is picked by comparing the view with each switch; a view
            // that is neither camera nor storage gets the location listener.
            buttonView.setOnCheckedChangeListener( buttonView == cameraSwitch ? cameraSwitchListener
                                                   : buttonView == storageSwitch ? storageSwitchListener
                                                   : locationSwitchListener );

            new AlertDialog.Builder( this )
                    .setMessage( "The app cannot revoke this permission. You can do this manually in the app settings." )
                    .setPositiveButton( "Go to Settings", ( di, i ) -> navigateToAppSettings() )
                    .setNegativeButton( "Cancel", ( di, i ) -> di.dismiss() )
                    .show();
        }
    }

    /**
     * Opens the system details page for this package, where the user can revoke permissions by
     * hand.
     */
    private void navigateToAppSettings()
    {
        Intent intent = new Intent( Settings.ACTION_APPLICATION_DETAILS_SETTINGS );
        Uri uri = Uri.fromParts( "package", getPackageName(), null );
        intent.setData( uri );
        startActivity( intent );
    }

    /**
     * Builds one request from every switch that is off. Example: on Android 12 with only the
     * camera switch on, it asks for location plus read and write storage, three permissions in one
     * system dialog. When all switches are on, the list stays empty and nothing is asked.
     */
    private void requestPermissions()
    {
        List<String> permissionsNeeded = new ArrayList<>();
        if ( !locationSwitch.isChecked() )
        {
            permissionsNeeded.add( Manifest.permission.ACCESS_FINE_LOCATION );
        }
        if ( !cameraSwitch.isChecked() )
        {
            permissionsNeeded.add( Manifest.permission.CAMERA );
        }
        if ( !storageSwitch.isChecked() )
        {
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU )
            {
                permissionsNeeded.add( Manifest.permission.READ_MEDIA_IMAGES );
            }
            else
            {
                permissionsNeeded.add( Manifest.permission.READ_EXTERNAL_STORAGE );
                permissionsNeeded.add( Manifest.permission.WRITE_EXTERNAL_STORAGE );
            }
        }

        if ( !permissionsNeeded.isEmpty() )
        {
            ActivityCompat.requestPermissions( this, permissionsNeeded.toArray( new String[0] ), PERMISSION_REQUEST_CODE );
        }
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
    {
        // The result arrays are not read; the switches are rebuilt from the actual grant state
        // instead, which also covers requests started by handleSwitchChange.
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );

        // Temporarily disable listeners to manually update switches based on permission results
        locationSwitch.setOnCheckedChangeListener( null );
        cameraSwitch.setOnCheckedChangeListener( null );
        storageSwitch.setOnCheckedChangeListener( null );

        // Reinitialize switch states based on the current permission results
        initializeSwitchStates();

        // Restore the switch listeners after initializing the states
        locationSwitch.setOnCheckedChangeListener( locationSwitchListener );
        cameraSwitch.setOnCheckedChangeListener( cameraSwitchListener );
        storageSwitch.setOnCheckedChangeListener( storageSwitchListener );

        // Update the UI based on the current switch states
        updateUIBasedOnSwitchStates();
    }

    /**
     * finish removes this screen so Back from MobileForms does not return here.
     */
    private void navigateToMainApp()
    {
        startActivity ( new Intent( this, MobileForms.class ) );
        finish();
    }

    /**
     * A missing or live server name switches to the development name, and any other stored value,
     * including one typed in the server dialog, switches to live. Example: a stored null gives the
     * development name, and a second toggle then gives the live name.
     */
    private void toggleServer()
    {
        String currentServer = preferences.getServerName();

        if ( LIVE_SERVER.equals( currentServer ) || currentServer == null )
        {
            //switch to Development
            preferences.setServerName( DEV_SERVER );
            Toast.makeText( this, "Development mode", Toast.LENGTH_SHORT ).show();
        }
        else
        {
            //switch to Live
            preferences.setServerName( LIVE_SERVER );
            Toast.makeText( this, "Live mode", Toast.LENGTH_SHORT ).show();
        }
    }
}
