/*
 * Binds the activity's two Button fields to the views with ids button01 and button02 under a
 * source view, and nulls them on unbind. The binder drops its target at unbind, so a second unbind
 * throws.
 */
package dorvitra.com;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    // Searches from the window's decor view, so the buttons must already be inflated in the
    // activity.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    target.button01 = Utils.findRequiredViewAsType(source, R.id.button01, "field 'button01'", Button.class);
    target.button02 = Utils.findRequiredViewAsType(source, R.id.button02, "field 'button02'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MainActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.button01 = null;
    target.button02 = null;
  }
}
