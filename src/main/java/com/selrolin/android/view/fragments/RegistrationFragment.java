/*
 * Hosts the registration form and connects it to the host activity's shared toolbar: Cancel pops
 * back to home and Validate triggers the form's doSignup. The layout is built once and reused; it
 * measures its own height changes to tell when the soft keyboard opens and posts a message to hide
 * or show the activity footer. The fragment registers as back observer while resumed and as login
 * observer from first view creation until onDestroy. A login event closes the activity unless the
 * form's own signup is running or the register menu item is the one open.
 */
package com.selrolin.android.view.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.selrolin.android.R;
import com.selrolin.android.controller.managers.UserLoginObserver;
import com.selrolin.android.controller.managers.UserManager;
import com.selrolin.android.model.Consts;
import com.selrolin.android.model.User;
import com.selrolin.android.view.container.FragmentBackObserver;
import com.selrolin.android.view.container.MainFragmentActivity;
import com.selrolin.android.view.container.MenuItemsEnum;

import net.cysalix.android.common.helper.Logger;

public class RegistrationFragment extends Fragment implements
        FragmentBackObserver, UserLoginObserver {

    /**
     * Found through the fragment manager after the layout is inflated; doSignup and onUserLoggedIn
     * rely on it being non-null.
     */
    RegisterFormFragment fragmentRegistrationForm;
    MainRegisterLayout view;

    @Override
    public void onResume() {
        super.onResume();
        ((MainFragmentActivity) getActivity()).addBackObserver(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((MainFragmentActivity) getActivity()).removeBackObserver(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // On later calls the cached layout is detached from any old parent and reused. The toolbar
        // buttons are wired again because the activity's buttons are shared with other screens.
        if (view != null) {
            ViewParent parent = view.getParent();
            if (parent != null && parent != container) {
                ((ViewGroup) parent).removeView(view);
            }

            handleButtonsEvents();
            return view;
        }

        // Registered only when the view is first created; the matching removal is in onDestroy.
        UserManager.getInstance().addLoginObserver(this);

        view = new MainRegisterLayout(this.getActivity());
        fragmentRegistrationForm = (RegisterFormFragment) getFragmentManager()
                .findFragmentById(R.id.fragmentRegistrationForm);

        handleButtonsEvents();

        return view;
    }

    /**
     * Sets up the activity's shared toolbar for this screen and must run every time this
     * fragment's view is shown.
     */
    private void handleButtonsEvents() {
        MainFragmentActivity activity = ((MainFragmentActivity) getActivity());

        activity.enableMenuButton(null);

        activity.disableMessagesButton();

        activity.enableCancelButton(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((MainFragmentActivity) getActivity()).popToHome(getActivity());
            }
        });

        activity.enableValidateButton(getString(R.string.validate),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        fragmentRegistrationForm.doSignup();
                    }
                });
    }

    // Hides or shows the footer when the soft keyboard appears or disappears
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 0) {

                ((MainFragmentActivity) getActivity()).hideFooter();

            } else if (msg.what == 1) {

                ((MainFragmentActivity) getActivity()).showFooter();
            }
        }
    };

    /**
     * The root layout of the fragment. It fills its parent with weight 1 so that its height
     * follows the space the window leaves when the keyboard opens.
     */
    public class MainRegisterLayout extends LinearLayout {

        public MainRegisterLayout(Context context) {
            super(context);
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.registration_fragment, this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
            params.weight = 1.0f;
            setLayoutParams(params);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {

            super.onSizeChanged(w, h, oldw, oldh);

            Logger.instance().v(
                    "onSizeChanged",
                    h + "  " + oldh + " IsKeyboardUp? "
                            + (h < oldh ? true : false), false);

            // Height changes smaller than Consts.MIN_KEYBOARD_HEIGHT are treated as ordinary
            // layout changes and leave the footer alone.
            if (Math.abs(oldh - h) < Consts.MIN_KEYBOARD_HEIGHT) {
                return;
            }

            // If the keyboard is up, hide the footer, else show it
            if (h < oldh) {
                handler.sendEmptyMessage(0);
            } else {
                handler.sendEmptyMessage(1);
            }
        }
    }

    @Override
    public void onBack() {
        Logger.instance().v("Signup Fragment", "OnBack", false);
        ((MainFragmentActivity) getActivity()).moveTaskToBack(true);
    }

    @Override
    public void onUserLoggedIn(User user) {
       Logger.instance().v("OnRegister - onUserLoggedIn", fragmentRegistrationForm.isSignupRequestInProgress(), false);

       // Finishes the activity only when the login did not come from this form's own signup and
       // the register menu item is not the one currently open.
       if(fragmentRegistrationForm.isSignupRequestInProgress() == false && UserManager.getInstance().getCurrentMenuItemOpened() != MenuItemsEnum.MENU_ITEM_REGISTER) {
           getActivity().finish();
       }

    }

    @Override
    public void onUserLoggedOut() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        UserManager.getInstance().removeLoginObserver(this);
    }
}
