package nl.mirotia.mobileforms;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.CordovaInterfaceImpl;

/**
 * A Cordova interface whose activity can be replaced, so the shared web view follows the activity
 * that registered last.
 */
public class ExtendedCordovaInterfaceImpl extends CordovaInterfaceImpl
{
  public ExtendedCordovaInterfaceImpl( Activity activity )
  {
    super( (AppCompatActivity)activity );
  }

  public void setActivity( Activity activity )
  {
    this.activity = (AppCompatActivity)activity;
  }
}
