/*
 * First screen fragment. onCreateView inflates fragment_first, checks that its five required child
 * views exist, and wraps the root and the first button in a binding. onViewCreated then uses that
 * binding to navigate to FragmentSecond when the button is clicked. The binding exists only
 * between onCreateView and onDestroyView.
 */
package org.bitbucket.valroria;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import databinding.FragmentFirstBinding;

import org.bitbucket.valroria.combapp.R;

public class FragmentFirst extends Fragment {

    public FragmentFirstBinding binding;

    @Override
    public final View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_first, container, false);
        // Each required child view is checked in turn; missingId names the first one not found
        int missingId = R.id.button_first;
        Button buttonFirst = view.findViewById(R.id.button_first);
        if (buttonFirst != null) {
            missingId = R.id.button_install;
            if (view.findViewById(R.id.button_install) != null) {
                missingId = R.id.button_settings;
                if (view.findViewById(R.id.button_settings) != null) {
                    missingId = R.id.imageView;
                    if (view.findViewById(R.id.imageView) != null) {
                        missingId = R.id.textview_first;
                        if (view.findViewById(R.id.textview_first) != null) {
                            // The cast assumes the layout root is a ConstraintLayout. Only the
                            // first button is kept in the binding; the other views are just
                            // required to exist.
                            ConstraintLayout root = (ConstraintLayout) view;
                            binding = new FragmentFirstBinding(root, buttonFirst);
                            return root;
                        }
                    }
                }
            }
        }
        String resourceName = view.getResources().getResourceName(missingId);
        // For example, if button_settings is absent, missingId has just been set to it, so the
        // message ends with that view's full resource name.
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));

    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Dropping the binding lets the destroyed view hierarchy be collected while the fragment
        // instance itself lives on.
        binding = null;
    }

    /**
     * Relies on the binding that onCreateView set during inflation.
     */
    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        binding.buttonFirst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NavHostFragment.findNavController(FragmentFirst.this)
                        .navigate(R.id.action_FragmentFirst_to_FragmentSecond);
            }
        });
    }

}
