// Stand-in for Flutter's FlutterActivity, which no registry here serves: a plain
// android.app.Activity, nothing more. The Flutter engine and its view are not rebuilt.
package unnamed;

import android.app.Activity;

public class BaseFlutterActivity extends Activity {
}
