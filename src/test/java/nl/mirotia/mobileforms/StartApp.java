package nl.mirotia.mobileforms;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host here, Robolectric, as a launcher would: the activity that the
 * manifest's launcher intent names, and prints what its first screen shows. Not part of the test
 * suite; run it with mvn -q test -Dtest=StartApp
 */
@RunWith( RobolectricTestRunner.class )
public class StartApp
{
  @Test
  public void start() throws Exception
  {
    Application app = RuntimeEnvironment.getApplication();
    Intent intent = app.getPackageManager().getLaunchIntentForPackage( app.getPackageName() );
    Class<? extends Activity> launcher = Class.forName( intent.getComponent().getClassName() ).asSubclass( Activity.class );
    Activity activity = Robolectric.buildActivity( launcher, intent ).setup().get();

    System.out.println( app.getClass().getSimpleName() + " started " + launcher.getSimpleName() );
    System.out.println( "Title: " + activity.getTitle() );
    print( activity.findViewById( android.R.id.content ), "" );
  }

  private void print( View view, String indent )
  {
    String text = view instanceof TextView ? " \"" + ((TextView)view).getText() + "\"" : "";
    System.out.println( indent + view.getClass().getSimpleName() + text );
    if ( view instanceof ViewGroup )
      for ( int child = 0; child < ((ViewGroup)view).getChildCount(); child++ )
        print( ((ViewGroup)view).getChildAt( child ), indent + "  " );
  }
}
