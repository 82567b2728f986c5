/*
 * Shows one checklist as a swipeable list with an add-item box in the list header and a right-hand
 * drawer for choosing which checklist to show. On create the fragment registers itself as the
 * list's swipe and dismiss callback and as the activity's drawer listener. It then loads the list
 * on a background task, whose result resets the adapter, hands it to the helper for syncing and
 * sets the action bar title. Swiping hides an item behind an undo popup, and discarding the popup
 * deletes it through the helper. Typing in the add box rebuilds local suggestions and, when
 * online, requests recipe suggestions. Background sync runs on resume and its posted callbacks are
 * removed on pause.
 */
package co.uk.elletix.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import co.uk.elletix.activity.NavActivity;
import co.uk.elletix.adapters.ChecklistAdapter;
import co.uk.elletix.adapters.ChecklistAutoCompleteAdapter;
import co.uk.elletix.data.WhiskService;
import co.uk.elletix.helpers.AutoCompleteHelper;
import co.uk.elletix.helpers.ChecklistHelper;
import co.uk.elletix.helpers.SettingsHelper;
import co.uk.elletix.models.AutoComplete;
import co.uk.elletix.models.Checklist;
import co.uk.elletix.models.ChecklistSuggestion;
import co.uk.elletix.models.RecipeSmall;
import co.uk.elletix.models.ShoppingListItem;
import co.uk.elletix.view.AutoCompleteView;
import co.uk.elletix.view.EnhancedListView;
import co.uk.elletix.whisk.WhiskApp;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.quavaza.whisk.R;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The fragment is its own listener for row clicks, long clicks, add-box text changes, swipe
 * checks, dismissals and drawer events.
 */
public class ChecklistFragment extends BaseGridFrag implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, TextWatcher, EnhancedListView.OnDismissCallback,
    EnhancedListView.OnShouldSwipeCallback, NavActivity.DrawerStateChangeListener {

  /**
   * The same adapter is handed to the helper in doAdapter, so changes the helper makes reach this
   * list.
   */
  ChecklistAdapter adapter;
  /**
   * Set by casting the context, so the host activity must be a NavActivity.
   */
  NavActivity activity;
  AutoCompleteTextView tvAddItem;
  /**
   * Rebuilt on every resume by doAddBox and shared with the text watcher and the recipe request
   * callback.
   */
  ChecklistAutoCompleteAdapter autoAdapter;

  ChecklistHelper checklistHelper;
  AutoCompleteHelper autoCompleteHelper;
  LayoutInflater inflater;
  ChecklistSelectionFragment checklistSelectionFragment;
  EnhancedListView.OnDismissCallback dismissCallback;
  EnhancedListView.OnShouldSwipeCallback shouldSwipeCallback;
  String currentChecklistId;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    loadChecklistDrawer();
    this.inflater = inflater;
    // Both callback fields point at this fragment and must be set before setupList below reads
    // them.
    dismissCallback = this;
    shouldSwipeCallback = this;
    checklistHelper = new ChecklistHelper(cxt);
    // The helper keeps a back-reference so it can call into this fragment.
    checklistHelper.frag = this;
    activity = (NavActivity) cxt;
    autoCompleteHelper = new AutoCompleteHelper(cxt);
    activity.hasRightDrawer = true;
    activity.drawerStateChanged = this;
    activity.prepareRightDrawer();
    switchTo(4);
    // The add box is added as a header, so list positions are one higher than adapter positions,
    // and the click and context-menu handlers subtract one.
    View addView = inflater.inflate(R.layout.include_checklist_additem, null, false);
    getEnhancedListView().addHeaderView(addView);
    setEmptyLayout(R.layout.empty_shoppinglist);
    hideEmptyLayout();
    setupList();
    // The last sort mode is read from settings so the adapter starts in the user's chosen order.
    int lastSortMode = SettingsHelper.getInstance(cxt).getInt("checklistSortMode");
    adapter = new ChecklistAdapter(cxt, lastSortMode);
    getEnhancedListView().setAdapter(adapter);
    getEnhancedListView().setOnItemClickListener(this);
    getEnhancedListView().setOnItemLongClickListener(this);
    // Long presses open this context menu, because onItemLongClick returns false and leaves the
    // press unconsumed.
    registerForContextMenu(getEnhancedListView());
    setHasOptionsMenu(true);
    // With no id the task loads the helper's current checklist.
    loadChecklist();
    return getView();
  }

  @Override public void onStart() {
    ((WhiskApp) getActivity().getApplication()).logScreenView("View checklist");
    super.onStart();
  }

  @Override
  public void onResume() {
    if (checklistHelper != null) {
      // Runs one sync pass straight away; onPause later removes its pending posts from the
      // helper's handler.
      checklistHelper.backgroundSync.run();
    }
    // The add box is looked up again and gets a fresh suggestion adapter each time the fragment
    // resumes.
    doAddBox();
    super.onResume();
  }

  @Override public void onPause() {
    // Sync stops while paused: the flag drops and queued backgroundSync runs are removed. Unlike
    // onResume, this assumes checklistHelper is set.
    doSync = false;
    checklistHelper.mHandler.removeCallbacks(checklistHelper.backgroundSync);
    super.onPause();
  }

  void loadChecklistDrawer() {
    FragmentManager fragmentManager = getFragmentManager();
    FragmentTransaction ft = fragmentManager.beginTransaction();
    checklistSelectionFragment = ChecklistSelectionFragment.newInstance();
    // commitAllowingStateLoss keeps the commit from throwing if the activity has already saved its
    // state.
    ft.replace(R.id.right_content_frame, checklistSelectionFragment, "checklistSelection").commitAllowingStateLoss();
  }

  @Override public void onDrawerClosed() {
  }

  @Override public void onDrawerOpened() {
    // Hides the soft keyboard whenever the checklist drawer opens.
    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
  }

  void loadChecklist() {
    new LoadChecklistTask().execute();
  }

  public void loadChecklist(String id) {
    new LoadChecklistTask().execute(id);
  }


  /**
   * Shows the empty layout only when the adapter has no rows; any exception, such as a null
   * adapter, is printed and swallowed.
   */
  public void checkEmpty() {
    try {
      if (adapter.getCount() == 0) {
        showEmptyLayout();
      } else {
        hideEmptyLayout();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Held false while a load is running and after a pause, and set true once a load finishes.
   */
  Boolean doSync = false;


  /**
   * Loads a checklist off the UI thread and applies it to the list on the UI thread.
   */
  private class LoadChecklistTask extends AsyncTask<String, Void, Checklist> {

    @Override protected void onPreExecute() {
      doSync = false;
      setLoading();
    }

    @Override protected Checklist doInBackground(String... values) {
      String id = null;
      if (values.length > 0) {
        id = values[0];
      }
      // No argument, or a null id, loads the current checklist; otherwise the checklist with that
      // id is loaded.
      return id == null ? checklistHelper.getCurrentChecklist() : checklistHelper.getChecklist(id);
    }

    @Override protected void onPostExecute(Checklist result) {
      // Sync is re-enabled even when the result is null; a null result leaves the adapter
      // untouched but still clears the loading state.
      doSync = true;
      if (result != null) {
        currentChecklistId = result.id;
        doAdapter(result);
        // The title and analytics event are skipped if the fragment has already been detached.
        if (getActivity() != null) {
          ActionBar ab = ((ActionBarActivity) getActivity()).getSupportActionBar();
          ab.setTitle(result.name);
          activity.navigationTitle = result.name;
          Tracker t = ((WhiskApp) getActivity().getApplication()).getTracker(
              WhiskApp.TrackerName.APP_TRACKER);
          t.send(new HitBuilders.EventBuilder().setCategory("checklists").setAction("viewed").setLabel(result.name).build());
        }
      }
      setLoaded();
    }
  }

  @Override public Boolean scrollListenerEnabled() {
    return false;
  }

  /**
   * Does nothing until both the adapter and the helper exist. It resets with the adapter's current
   * static sort mode, then asks the helper to sync the new list.
   */
  void doAdapter(Checklist newList) {
    if (adapter != null && checklistHelper != null) {
      checklistHelper.adapter = adapter;
      adapter.reset(newList, ChecklistAdapter.CURRENT_SORT_MODE);
      adapter.notifyDataSetChanged();
      checklistHelper.syncChecklist(newList);
      checkEmpty();
    }
  }

  private void setupList() {
    getEnhancedListView().setShouldSwipeCallback(shouldSwipeCallback);
    getEnhancedListView().setDismissCallback(dismissCallback);
    getEnhancedListView().enableSwipeToDismiss();
    getEnhancedListView().setUndoStyle(EnhancedListView.UndoStyle.MULTILEVEL_POPUP);
    // The undo popup hides itself after 2000 ms.
    getEnhancedListView().setUndoHideDelay(2000);
    getEnhancedListView().setRequireTouchBeforeDismiss(false);
    getEnhancedListView().setSwipingLayout(R.id.swipe_layout);
  }

  /**
   * A recipe header removes the whole recipe and hides its related rows; any other row is deleted
   * on its own.
   */
  private void deleteItem(final ShoppingListItem item) {
    adapter.removeItem(item);
    adapter.notifyDataSetChanged();
    if (item.isRecipeHeader()) {
      checklistHelper.hideRecipeItems(item.originalItem.key.recipe);
      checklistHelper.deleteRecipe(item.originalItem);
      adapter.hideRecipeRelated(item.originalItem.key.recipe);
      adapter.notifyDataSetChanged();
    } else {
      checklistHelper.deleteItem(item.originalItem, true);
    }
    checkEmpty();
  }

  @Override public boolean onShouldSwipe(EnhancedListView listView, int position) {
    ShoppingListItem item = adapter.getItem(position);
    // Rows that are null, simple headers or flagged forceNoSwipe cannot be swiped.
    return !(item == null || item.isSimpleHeader() || item.forceNoSwipe);
  }

  /**
   * Dismissing only hides the row so undo can bring it back; the real delete waits until the popup
   * is discarded.
   */
  @Override
  public EnhancedListView.Undoable onDismiss(EnhancedListView listView, final int position) {
    final ShoppingListItem item = adapter.getItem(position);
    if (item != null) {
      if (item.isRecipeHeader()) {
        checklistHelper.hideRecipeItems(item.originalItem.key.recipe);
        adapter.hideRecipeRelated(item.originalItem.key.recipe);
        adapter.notifyDataSetChanged();
      } else {
        checklistHelper.hideItem(item, true);
        adapter.notifyDataSetChanged();
      }
    }
    return new EnhancedListView.Undoable() {
      @Override public void undo() {
        if (item != null) {
          if (item.isRecipeHeader()) {
            checklistHelper.showRecipeItems(item.originalItem.key.recipe);
            adapter.showRecipeRelated(item.originalItem.key.recipe);
            adapter.notifyDataSetChanged();
          } else {
            checklistHelper.hideItem(item, false);
            adapter.notifyDataSetChanged();
          }
        }
      }

      @Override public String getTitle() {
        // The title is the removed_from_list string followed by the item text in quotes, for
        // example the text Milk adds "Milk" after it.
        return (item != null) ? getResources().getString(R.string.removed_from_list) + "\"" + item.text + "\"" : "";
      }

      // Discarding the popup makes the hidden removal permanent through deleteItem.
      @Override public void discard() {
        if (item != null) {
          deleteItem(item);
        }
      }
    };
  }

  void doAddBox() {
    tvAddItem = (AutoCompleteView) getView().findViewById(R.id.txtChecklistAddItem);
    autoAdapter = new ChecklistAutoCompleteAdapter(cxt, "", new ArrayList<ChecklistSuggestion>());
    tvAddItem.setAdapter(autoAdapter);
    // Runs on every resume, so the listener added by the last resume goes first.
    tvAddItem.removeTextChangedListener(this);
    tvAddItem.addTextChangedListener(this);
    // A threshold of 1 starts suggestions after the first typed character.
    tvAddItem.setThreshold(1);
    tvAddItem.setOnKeyListener(new View.OnKeyListener() {
      @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean handled = false;
        // Only the key-down of Enter adds an item, so the key-up does not add it twice; the raw
        // text is passed on even when it is empty.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
          String text = tvAddItem.getText().toString();
          checklistHelper.addItemToChecklist(text);
          tvAddItem.setText("");
          checkEmpty();
          handled = true;
        }
        return handled;
      }
    });

    tvAddItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        addItemFromTextBox(pos);
      }
    });
  }

  /**
   * Handles a picked suggestion by its type. A plain item adds its title, add-item adds the typed
   * text, search-recipe opens recipe search and recipe adds that recipe to the loaded checklist.
   * The box is cleared afterwards.
   */
  void addItemFromTextBox(int pos) {
    ChecklistSuggestion item = autoAdapter.getItem(pos);
    if (item.type == ChecklistSuggestion.TYPE_ITEM) {
      checklistHelper.addItemToChecklist(item.title);
    } else if (item.type == ChecklistSuggestion.TYPE_ADD_ITEM) {
      checklistHelper.addItemToChecklist(autoAdapter.currentText);
    } else if (item.type == ChecklistSuggestion.TYPE_SEARCH_RECIPE) {
      hideKeyboard();
      NavActivity base = (NavActivity) getActivity();
      base.navigate(base.getSearchNavItem(item.title));
    } else if (item.type == ChecklistSuggestion.TYPE_RECIPE) {
      checklistHelper.addRecipe(adapter.checklist, item.recipe);
    }
    adapter.notifyDataSetChanged();
    tvAddItem.setText("");
    checkEmpty();
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
    // Subtracts one for the header row, so adapter row 0 is list position 1.
    ShoppingListItem item = adapter.getItem(pos - 1);
    if (item != null && !item.isCategoryHeader && !item.emptyHolder) {

      if (item.isRecipeHeader()) {
        checklistHelper.navToRecipe(item.originalItem);
      } else if (!item.isSimpleHeader()) {
        checklistHelper.changeCheckedStatus(item);

        // Converts the list position into a child index among visible rows; for example, position
        // 7 with first visible 3 gives child 3. Only that row is restyled, with no full refresh.
        View v = getEnhancedListView().getChildAt(pos - getEnhancedListView().getFirstVisiblePosition());
        if (v != null) {
          ChecklistAdapter.ListItem holder = new ChecklistAdapter.ListItem();
          holder.text = (TextView) v.findViewById(R.id.tvChecklistItemText);
          holder.holder = v.findViewById(R.id.swipe_layout);
          holder.swipe_under = v.findViewById(R.id.swipe_under_text);
          holder.checkmark = (ImageView) v.findViewById(R.id.imgCheckmark);
          holder.dotted_line = (FrameLayout) v.findViewById(R.id.checklist_dotted_line);
          holder.line2text = (TextView) v.findViewById(R.id.tvChecklistItemRecipeText);
          adapter.setItemView(v, holder, item, pos);
        }
      }
    }
  }

  @Override
  public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
    // Returning false lets the long press go on to the registered context menu.
    return false;
  }

  @Override public void onCreateContextMenu(ContextMenu menu, View v,
      ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    // Position 0 is the add-box header and gets no menu. Recipe headers get no Edit entry.
    if (info != null && info.position > 0) {
      ShoppingListItem i = adapter.getItem(info.position - 1);
      if (i != null && !i.isCategoryHeader) {
        menu.setHeaderTitle(i.text);
        getActivity().getMenuInflater().inflate(R.menu.context_checklist_item, menu);
        if (i.isRecipeHeader()) {
          menu.findItem(R.id.item_edit).setVisible(false);
        }
      }
    }
  }

  @Override public boolean onContextItemSelected(MenuItem item) {
    boolean handled = true;
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    // Applies the same header offset as onItemClick.
    ShoppingListItem i = adapter.getItem(info.position - 1);
    switch (item.getItemId()) {
      case R.id.item_edit:
        showRenameDialog(i);
        break;
      case R.id.item_delete:
        // Hides first and then deletes, the same order the undo popup's discard uses after a
        // swipe.
        checklistHelper.hideItem(i, true);
        adapter.notifyDataSetChanged();
        deleteItem(i);
        break;
      default:
        handled = super.onContextItemSelected(item);
        break;
    }
    return handled;
  }

  /**
   * Kept as a field so the Enter key listener, built before the dialog exists, can dismiss it.
   */
  MaterialDialog renameDialog;

  /**
   * Renaming deletes the item and adds the new text with the old recipe and creation time, then
   * reloads the whole checklist.
   */
  private void showRenameDialog(final ShoppingListItem item) {
    View dialogEditTextView = inflater.inflate(R.layout.dialog_edittext, null);
    final EditText input = (EditText) dialogEditTextView.findViewById(R.id.dialogEditText);
    input.setText(item.text);
    int position = input.length();
    // Places the cursor at the end of the existing text.
    input.setSelection(position);
    input.setOnKeyListener(new View.OnKeyListener() {
      @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean handled = true;
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
          String value = input.getText().toString();
          if (value != null) {
            checklistHelper.hideItem(item, true);
            deleteItem(item);
            checklistHelper.addItemToChecklist(value, item.originalItem.key.recipe, item.originalItem.createdAt);
            loadChecklist();
            // Enter does what OK does, so the dialog closes and OK cannot rename a second time.
            renameDialog.dismiss();
          }
        } else {
          handled = false;
        }
        return handled;
      }
    });
    boolean wrapInScrollView = true;
    renameDialog = new MaterialDialog.Builder(cxt).title(
        R.string.collections_context_edit).customView(dialogEditTextView, wrapInScrollView).positiveText(R.string.dialog_ok)
        .negativeText(R.string.dialog_cancel).callback(new MaterialDialog.ButtonCallback() {

          @Override
          public void onPositive(MaterialDialog dialog) {
            String value = input.getText().toString();
            if (value != null) {
              checklistHelper.hideItem(item, true);
              deleteItem(item);
              checklistHelper.addItemToChecklist(value, item.originalItem.key.recipe, item.originalItem.createdAt);
              loadChecklist();
            }
          }

          @Override
          public void onNegative(MaterialDialog dialog) {
            hideKeyboard();
            super.onNegative(dialog);
          }
        }).build();
    renameDialog.show();
    // Raises the keyboard for the input once the dialog is shown.
    showKeyboard();
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.menu_checklist, menu);
    MenuItem sortMenuItem = menu.findItem(R.id.item_change_sort);
    if (sortMenuItem != null) {
      SettingsHelper settings = SettingsHelper.getInstance(cxt);
      Boolean sortCatEnabled = settings.getBoolean("sortCatEnabled");
      // The sort entry stays in the menu only when the sortCatEnabled setting is on.
      if (!sortCatEnabled) {
        menu.removeItem(sortMenuItem.getItemId());
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {

      case R.id.item_change_sort:
        // Sort modes count from 1 and dialog rows from 0; for example, row 0 is mode 1. Picking
        // the current mode changes nothing.
        new MaterialDialog.Builder(cxt).title(R.string.sort).items(R.array.sort_list).itemsCallbackSingleChoice(ChecklistAdapter.CURRENT_SORT_MODE - 1,
            new MaterialDialog.ListCallbackSingleChoice() {
              @Override
              public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                int sortMode = which + 1;
                if (sortMode != ChecklistAdapter.CURRENT_SORT_MODE) {
                  adapter.changeSort(sortMode);
                  loadChecklist();
                  adapter.notifyDataSetChanged();
                  checkEmpty();
                }
                return true; // allow selection
              }
            }).show();

        break;

      case R.id.item_change_list:
        // Opens the drawer that holds the checklist selection fragment.
        activity.openRightDrawer();
        break;

      default:
        break;
    }
    // Always passes the item on to super, including the ones handled above.
    return super.onOptionsItemSelected(item);
  }

  @Override public void afterTextChanged(Editable s) {
  }

  /**
   * Only runs when online, and sends the current box text to the service. Failures are ignored, so
   * local suggestions stay as they are.
   */
  private void getRecipeAutoComplete() {
    if (isOnline()) {
      Callback<AutoComplete> cb = new Callback<AutoComplete>() {
        @Override public void success(AutoComplete autoComplete, Response response) {
          ArrayList<ChecklistSuggestion> suggestions = new ArrayList<>();
          // The dropdown is rebuilt once per recipe; with no recipes the suggestions are left
          // unchanged.
          for (RecipeSmall r : autoComplete.getRecipes()) {
            suggestions.add(new ChecklistSuggestion(r.getTitle(), ChecklistSuggestion.TYPE_RECIPE, r, r.getImages().get(0)));
            autoAdapter.items.clear();
            autoAdapter.items.addAll(autoCompleteHelper.addRecipeSuggestions(suggestions));
            autoAdapter.notifyDataSetChanged();
            tvAddItem.showDropDown();
          }
        }

        @Override public void failure(RetrofitError error) {

        }
      };
      WhiskService.getInstance(cxt).getAutoComplete(10, tvAddItem.getText().toString(), cb);
    }
  }

  @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
    // Skips changes made by choosing a completion, and any text equal to the last handled term.
    if (!tvAddItem.isPerformingCompletion()) {
      String term = s.toString();
      if (!term.equals(autoAdapter.currentText)) {
        // The remote request goes out first, but its reply arrives later and replaces the local
        // suggestions built below.
        getRecipeAutoComplete();
        autoAdapter.items.clear();
        autoAdapter.currentText = term;
        autoAdapter.items.addAll(autoCompleteHelper.getItemsForAutoComplete(tvAddItem.getText().toString(), new ArrayList<ChecklistSuggestion>()));
        // The adapter is set again so the dropdown picks up the rebuilt items.
        tvAddItem.setAdapter(autoAdapter);
      }
    }
  }
}
