package databinding;

import android.widget.Button;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * View binding of fragment_first: FragmentFirst checks its children and keeps buttonFirst here.
 */
public final class FragmentFirstBinding {

    public final Button buttonFirst;

    public FragmentFirstBinding(ConstraintLayout root, Button buttonFirst) {
        this.buttonFirst = buttonFirst;
    }
}
