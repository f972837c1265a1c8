/*
 * Entry screen that shows the privacy policy until the user accepts it, then routes on to the
 * permissions screen or straight to MobileForms. Acceptance is a boolean in the default shared
 * preferences, so on later launches onCreate skips the policy and goes directly to
 * navigateToNextScreen. Rejecting closes the app's activities without saving anything, so the
 * policy is shown again on the next start.
 */
package nl.mirotia.mobileforms;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.github.barteksc.pdfviewer.PDFView;

import java.io.IOException;
import java.util.Locale;

public class StartupActivity extends AppCompatActivity
{
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( this );

    // Check if the user has accepted the privacy policy.
    boolean privacyPolicyAccepted = preferences.getBoolean( "privacy_policy_accepted" , false );

    if (  privacyPolicyAccepted == true )
    {
      navigateToNextScreen();
    }
    else
    {
      setTitle( R.string.privacy_policy_activity_name );
      // With readAgain false, the defaults from the preferences XML are applied only the first
      // time this runs.
      PreferenceManager.setDefaultValues( this, R.xml.preferences, false );
      setContentView(R.layout.activity_startup);

      String localizedFileName = "privacy_policy_en.pdf";
      PDFView pdfView = findViewById(R.id.pdfView);

      try
      {
        // Writes the asset root listing to the log and notes whether the English policy file is
        // there; the result does not change which file is loaded.
        String[] assetFileList = this.getAssets().list("");
        for (String assetFile : assetFileList) {
          Log.i("FILE_IN_ASSET", assetFile);
          if (assetFile.equals("privacy_policy_en.pdf")) {
            Log.i("PDF_FOUND", "PDF file found in assets");
          }
        }
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }

      // If the app language is set to Dutch then load the Dutch privacy policy document.
      if (Locale.getDefault().getLanguage().equals("nl"))
      {
        localizedFileName = "privacy_policy_nl.pdf";
      }

      pdfView.fromAsset(localizedFileName).load();

      Button buttonAcceptPP = findViewById(R.id.buttonAcceptPrivacyPolicy);
      buttonAcceptPP.setOnClickListener
              (
                new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    // Save acceptance
                    preferences.edit().putBoolean("privacy_policy_accepted", true).apply();
                    navigateToNextScreen();
                  }
                }
              );

      Button buttonRejectPP = findViewById(R.id.buttonRejectPrivacyPolicy);
      buttonRejectPP.setOnClickListener(
              new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                  finishAffinity(); // Close the app completely
                }
              }
               );
    }
  }

  private void navigateToNextScreen()
  {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( this );
    Intent intent;

    // The flag is read again here; on both paths from onCreate it is already true, so the
    // StartupActivity branch is not reached from them.
    if (preferences.getBoolean( "privacy_policy_accepted" , false ) )
    {
      if ( PermissionUtils.areAllPermissionsGranted( this ) )
      {
        // Navigate to main app
        intent = new Intent( this, MobileForms.class );
      }
      else
      {
        intent = new Intent( this, PermissionsActivity.class );
      }
    }
    else
    {
      intent = new Intent( this, StartupActivity.class );
    }

    startActivity( intent );
    finish();
  }
}
