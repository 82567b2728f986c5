/*
 * Hosts the email sign-in steps as fragments swapped into one container: a tab fragment at start,
 * a forgot-password fragment, and a completion fragment. Fragments drive it through the public
 * methods: setLoading and stopLoading toggle a modal dialog, and navigateToComplete records
 * whether the user is new and then loads the user's checklists from the server. If none exist, a
 * default one is created, and the chosen list id is saved as currentList before the completion
 * fragment is shown. Both cxt and dialog are set in onResume, so these calls must come after the
 * first resume.
 */
package co.uk.elletix.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import co.uk.elletix.data.WhiskAPI;
import co.uk.elletix.data.WhiskService;
import co.uk.elletix.fragments.emailsignin.EmailSignInTabFragment;
import co.uk.elletix.fragments.emailsignin.ForgotPasswordFragment;
import co.uk.elletix.fragments.emailsignin.SignInCompleteFragment;
import co.uk.elletix.helpers.ChecklistHelper;
import co.uk.elletix.helpers.SettingsHelper;
import co.uk.elletix.models.Checklist;
import co.uk.elletix.models.ChecklistListItem;
import co.uk.elletix.models.ChecklistsResponse;
import co.uk.elletix.models.CreateChecklistPost;
import co.uk.elletix.whisk.WhiskApp;

import com.afollestad.materialdialogs.MaterialDialog;
import com.quavaza.whisk.R;

import icepick.Icepick;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class EmailSignInActivity extends ActionBarActivity {
    Context cxt;
    private static final String FRAG_TABS = "tab_fragment";
    private static final String FRAG_FORGOT = "tab_forgot";
    private static final String FRAG_COMPLETE = "tab_complete";
    /**
     * Read only when the completion fragment is built, so navigateToComplete stores it before the
     * checklist requests start.
     */
    Boolean newUser = false;
    MaterialDialog dialog;
    public Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Icepick.restoreInstanceState(this, savedInstanceState);
        setContentView(R.layout.activity_email_sign_in);

        // On recreation the fragment manager restores the previous fragment itself; adding the tab
        // fragment again would replace whatever step was showing.
        if (savedInstanceState == null) {
            switchToTabFragment();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The context used by the helpers and server callbacks is set here, not in onCreate, so
        // getChecklists and createChecklist need a prior resume.
        cxt = this;

        toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        toolbar.setTitle(getString(R.string.toolbar_title));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        WhiskApp application = (WhiskApp) getApplication();
        application.logScreenView("Email sign in");

        // Built on the first resume only, so a dialog shown before a pause is the one stopLoading
        // hides. It is not cancelable, so it stays up until stopLoading hides it.
        if (dialog == null) {
            dialog = new MaterialDialog.Builder(this)
                    .title(getString(R.string.loading_message))
                    .customView(R.layout.fragment_loading, false)
                    .cancelable(false)
                    .build();
        }
    }

    /**
     * Needs the dialog built in onResume; before the first resume the dialog is still null.
     */
    public void setLoading() {
        dialog.show();
    }

    public void stopLoading() {
        dialog.hide();
    }

    /**
     * Entry point once sign-in succeeds. For example, a user with lists A and B has both stored
     * and A's id saved as currentList, and then the completion fragment is shown.
     */
    public void navigateToComplete(Boolean newUser) {
        this.newUser = newUser;
        getChecklists();
    }

    void switchToCompleteFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        SignInCompleteFragment completeFragment = SignInCompleteFragment.newInstance(newUser);
        transaction.replace(R.id.content_fragment, completeFragment, FRAG_COMPLETE);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Loading is hidden in the same step as the switch, on both the success and failure paths.
        // The reply may come after the app went to the background, when a plain commit throws.
        stopLoading();
        transaction.commitAllowingStateLoss();
        // Hidden for the completion screen; onBackPressed shows it again when returning to the
        // tabs.
        getSupportActionBar().hide();
    }

    /**
     * Neither this switch nor the others add a back stack entry. As a result, Back leaves the
     * activity unless the completion fragment is visible.
     */
    public void switchToTabFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        EmailSignInTabFragment tabFragment = new EmailSignInTabFragment();
        transaction.replace(R.id.content_fragment, tabFragment, FRAG_TABS);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Unlike the other two switches this uses plain commit, so it must run before the activity's
     * state is saved.
     */
    public void switchToForgotPasswordFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        ForgotPasswordFragment forgotFragment = ForgotPasswordFragment.newInstance();
        transaction.replace(R.id.content_fragment, forgotFragment, FRAG_FORGOT);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        // Only a visible completion fragment is intercepted. Back then restores the action bar
        // that switchToCompleteFragment hid and starts over at the tabs; from any other step Back
        // leaves the activity.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAG_COMPLETE);
        if (fragment != null && fragment.isVisible()) {
            getSupportActionBar().show();
            switchToTabFragment();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Up does what Back does.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Copies only id, name and updatedAt from each list item, stores the whole set, then picks the
     * current list. A failed request still moves on to the completion screen, with no current list
     * saved by this call.
     */
    void getChecklists() {
        final ChecklistHelper helper = new ChecklistHelper(cxt);
        Callback<ChecklistsResponse> cb = new Callback<ChecklistsResponse>() {
            @Override
            public void success(ChecklistsResponse data, Response response) {
                ArrayList<Checklist> listsToAdd = new ArrayList<Checklist>();
                for (ChecklistListItem cli : data.checklists) {
                    Checklist checklist = new Checklist();
                    checklist.id = cli.id;
                    checklist.name = cli.name;
                    checklist.updatedAt = cli.updatedAt;
                    listsToAdd.add(checklist);
                }
                helper.storeChecklists(listsToAdd);
                // With zero lists the completion screen waits for createChecklist, which makes the
                // switch itself.
                if (listsToAdd.isEmpty()) { // create one
                    createChecklist();
                } else {
                    // save first list as current
                    SettingsHelper.getInstance(cxt).saveString("currentList", listsToAdd.get(0).id);
                    switchToCompleteFragment();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                switchToCompleteFragment();
            }
        };

        WhiskAPI whiskService = WhiskService.getInstance(cxt);
        whiskService.getChecklists(cb);
    }

    /**
     * Posts a new list named from the default_list string; on success the list is stored and made
     * current. Both outcomes end in switchToCompleteFragment, so the loading dialog is hidden
     * either way.
     */
    public void createChecklist() {
        final ChecklistHelper helper = new ChecklistHelper(cxt);

        // create list
        Callback<Checklist> cb = new Callback<Checklist>() {
            @Override
            public void success(Checklist data, Response response) {
                helper.storeChecklist(data);
                SettingsHelper.getInstance(cxt).saveString("currentList", data.id);
                switchToCompleteFragment();
            }

            @Override
            public void failure(final RetrofitError error) {
                switchToCompleteFragment();
            }
        };

        WhiskAPI whiskService = WhiskService.getInstance(cxt);
        CreateChecklistPost payload = new CreateChecklistPost(getResources().getString(R.string.default_list), true);
        whiskService.createChecklist(payload, cb);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written after super, into the same bundle that onCreate later reads with
        // restoreInstanceState.
        Icepick.saveInstanceState(this, outState);
    }
}
