/*
 * Fills nineteen view fields of the activity from views found by id under a source view, and nulls
 * them all on unbind. Most lookups also check the view's type, while two fields keep a plain View.
 * The fields are usable only between construction and unbind. The binder forgets its target at
 * unbind, so calling it twice throws.
 */
package dorvitra.com;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class PortCardActivity_ViewBinding implements Unbinder {
  private PortCardActivity target;

  @UiThread
  public PortCardActivity_ViewBinding(PortCardActivity target) {
    // Using the decor view as the search root means the activity's layout must be set before this
    // constructor runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PortCardActivity_ViewBinding(PortCardActivity target, View source) {
    this.target = target;

    // Each required lookup fails if its id is missing or holds another view type, and the quoted
    // text names the field in that error.
    target.cardPhoto = Utils.findRequiredViewAsType(source, R.id.imageView1, "field 'cardPhoto'", ImageView.class);
    target.cardText = Utils.findRequiredViewAsType(source, R.id.textView1, "field 'cardText'", TextView.class);
    // Field names don't follow the ids: mIcTypeRg takes radioGroup while mRadioGroup takes
    // radio_group, so match fields by id when editing.
    target.mIcTypeRg = Utils.findRequiredViewAsType(source, R.id.radioGroup, "field 'mIcTypeRg'", RadioGroup.class);
    target.etId = Utils.findRequiredViewAsType(source, R.id.etId, "field 'etId'", EditText.class);
    target.etBlock = Utils.findRequiredViewAsType(source, R.id.etBlock, "field 'etBlock'", EditText.class);
    target.etBlock2 = Utils.findRequiredViewAsType(source, R.id.etBlock2, "field 'etBlock2'", EditText.class);
    target.etBlock3 = Utils.findRequiredViewAsType(source, R.id.etBlock3, "field 'etBlock3'", EditText.class);
    target.etBlock4 = Utils.findRequiredViewAsType(source, R.id.etBlock4, "field 'etBlock4'", EditText.class);
    target.btBreak = Utils.findRequiredViewAsType(source, R.id.btBreak, "field 'btBreak'", Button.class);
    target.mRadioGroup = Utils.findRequiredViewAsType(source, R.id.radio_group, "field 'mRadioGroup'", RadioGroup.class);
    target.mICRadioGroup = Utils.findRequiredViewAsType(source, R.id.ic_radio_group, "field 'mICRadioGroup'", RadioGroup.class);
    // No type check here, because the two layout fields are held as plain View.
    target.mLytCard = Utils.findRequiredView(source, R.id.lyt_card, "field 'mLytCard'");
    target.mCardIdTxt = Utils.findRequiredViewAsType(source, R.id.card_id_txt, "field 'mCardIdTxt'", TextView.class);
    target.mLytIC = Utils.findRequiredView(source, R.id.lyt_ic, "field 'mLytIC'");
    target.text_cishu = Utils.findRequiredViewAsType(source, R.id.text_cishu, "field 'text_cishu'", TextView.class);
    target.emptyBt = Utils.findRequiredViewAsType(source, R.id.emptyBt, "field 'emptyBt'", Button.class);
    // Likewise, icread, icwrite and icpassword fill mReadBtn, mWriteBtn and mUpdateBtn.
    target.mReadBtn = Utils.findRequiredViewAsType(source, R.id.icread, "field 'mReadBtn'", RadioButton.class);
    target.mWriteBtn = Utils.findRequiredViewAsType(source, R.id.icwrite, "field 'mWriteBtn'", RadioButton.class);
    target.mUpdateBtn = Utils.findRequiredViewAsType(source, R.id.icpassword, "field 'mUpdateBtn'", RadioButton.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PortCardActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the target first makes any later call hit the check above and throw, instead of
    // nulling the fields again.
    this.target = null;

    // Nulls every bound field in the same order as binding, so the activity no longer holds these
    // views.
    target.cardPhoto = null;
    target.cardText = null;
    target.mIcTypeRg = null;
    target.etId = null;
    target.etBlock = null;
    target.etBlock2 = null;
    target.etBlock3 = null;
    target.etBlock4 = null;
    target.btBreak = null;
    target.mRadioGroup = null;
    target.mICRadioGroup = null;
    target.mLytCard = null;
    target.mCardIdTxt = null;
    target.mLytIC = null;
    target.text_cishu = null;
    target.emptyBt = null;
    target.mReadBtn = null;
    target.mWriteBtn = null;
    target.mUpdateBtn = null;
  }
}
