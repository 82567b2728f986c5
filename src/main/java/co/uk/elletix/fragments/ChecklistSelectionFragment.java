/*
 * Shows the user's checklists in a drawer list and lets them create, pick, rename or delete a
 * list. The first row is a text box for creating a list. On resume, the lists are fetched through
 * WhiskService and stored with ChecklistHelper. When offline, or when the fetch fails, they are
 * read from the local store in a background task instead. Either way, setAdapter builds a fresh
 * HeaderAdapter. Picking a list saves its id under the "currentList" setting, sets
 * checklistChanged, asks the ChecklistFragment tagged with the current navigation title to load
 * it, and redraws so the tick follows. A long press records the list in selectedList and
 * currentSelectedPos, and the context menu and its rename and delete dialogs then act on that
 * list.
 */
package co.uk.elletix.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import co.uk.elletix.activity.NavActivity;
import co.uk.elletix.data.WhiskService;
import co.uk.elletix.helpers.ChecklistHelper;
import co.uk.elletix.helpers.ExHelper;
import co.uk.elletix.helpers.SettingsHelper;
import co.uk.elletix.models.Checklist;
import co.uk.elletix.models.ChecklistListItem;
import co.uk.elletix.models.ChecklistsResponse;
import co.uk.elletix.models.CreateChecklistPost;

import com.quavaza.whisk.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The host context is cast to NavActivity in onCreateView and selectList, so the fragment only
 * works inside a NavActivity.
 */
public class ChecklistSelectionFragment extends BaseGridFrag {

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Stays null until the first load finishes, which is why the Done button checks it before use.
     */
    private HeaderAdapter mAdapter;
    private ChecklistHelper checklistHelper;
    NavActivity activity;
    /**
     * Set by a tap to the chosen list, or by a long press to the list the context menu will act
     * on; while it is set, the offline load passes its id to ChecklistHelper.getChecklists.
     */
    Checklist selectedList;

    /**
     * Set to true whenever a list is selected here; nothing in this class sets it back to false.
     */
    public boolean checklistChanged = false;


    public static ChecklistSelectionFragment newInstance() {

        ChecklistSelectionFragment fragment = new ChecklistSelectionFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        switchTo(6);
        mRecyclerView = getRecyclerView();

        activity = (NavActivity) cxt;
        // The layout set here must provide btnDone, which is looked up through getView() further
        // down.
        setBottomLayout(R.layout.include_done);

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setBackgroundColor(getResources().getColor(R.color.white));
        // setPadding takes pixels, so this 105 bottom gap does not scale with screen density.
        mRecyclerView.setPadding(0, 0, 0, 105);

        mLayoutManager = new LinearLayoutManager(cxt);
        mRecyclerView.setLayoutManager(mLayoutManager);

        checklistHelper = new ChecklistHelper(cxt);

        getView().findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // if user has typed in "create new list" but didn't click save; before the lists
                // have loaded there is no create box yet
                if (mAdapter != null && mAdapter.hasTextInCreate()) {
                    // Passing true makes the new list the selected one once the server answers;
                    // the drawer still closes straight away below, without waiting for that
                    // request.
                    mAdapter.createChecklist(true);
                }

                activity.closeRightDrawer();
            }
        });

        return getView();
    }

    @Override
    public void onResume() {

        // Loading here rather than in onCreateView means the lists are fetched again, and the
        // adapter replaced, every time the fragment comes back to the front.
        loadChecklists();

        super.onResume();
    }

    /**
     * Online, the server list is copied into the local store and then shown; offline, or when the
     * request fails, the stored lists are shown instead.
     */
    void loadChecklists() {

        if (isOnline()) {
            Callback<ChecklistsResponse> cb = new Callback<ChecklistsResponse>() {

                @Override
                public void success(ChecklistsResponse resp, Response response) {

                    /** Receive the response **/
                    ArrayList<Checklist> listsToAdd = new ArrayList<>();
                    // Only id, name and updatedAt are copied from each server item into a
                    // Checklist.
                    for (ChecklistListItem item : resp.checklists) {
                        Checklist list = new Checklist();
                        list.id = item.id;
                        list.name = item.name;
                        list.updatedAt = item.updatedAt;
                        listsToAdd.add(list);
                    }

                    // The lists are stored before they are shown, so a later offline load sees
                    // this same set.
                    checklistHelper.storeChecklists(listsToAdd);
                    setAdapter(listsToAdd);
                }

                @Override
                public void failure(RetrofitError error) {
                    // The server can't be reached, so the stored lists are shown as when offline.
                    loadOfflineChecklists();
                }
            };

            WhiskService.getInstance(cxt).getChecklists(cb);

        } else
            // get checklists from local DB
            loadOfflineChecklists();
    }

    void loadOfflineChecklists() {

        // An AsyncTask instance can run only once, so each offline load creates a new one.
        new LoadDBChecklists().execute();
    }

    /**
     * Reads the stored lists off the UI thread and binds them in onPostExecute, which runs on the
     * UI thread where the RecyclerView may be touched.
     */
    private class LoadDBChecklists extends AsyncTask<Void, Void, Void> {
        List<Checklist> lists;

        @Override
        protected Void doInBackground(Void... params) {

            if (selectedList != null)
                lists = checklistHelper.getChecklists(selectedList.id);
            else
                lists = checklistHelper.getChecklists();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            setAdapter(lists);

            super.onPostExecute(result);
        }
    }

    /**
     * Each call replaces the whole adapter; the HeaderAdapter constructor also registers itself as
     * the context-menu listener and rereads the current list id.
     */
    public void setAdapter(List<Checklist> checklists) {
        mAdapter = new HeaderAdapter(checklists);
        mRecyclerView.setAdapter(mAdapter);

        setLoaded();
    }

    /**
     * Show dialog for renaming selected list
     */
    private void showRenameDialog(final Checklist checklist) {

        AlertDialog.Builder alert = new AlertDialog.Builder(cxt);

        alert.setTitle(getResources().getString(R.string.checklist_renameListDialogTitle));

        LayoutInflater factory = LayoutInflater.from(cxt);
        final View v = factory.inflate(R.layout.dialog_edittext, null, false);

        final EditText input = (EditText) v.findViewById(R.id.dialogEditText);
        input.setText(checklist.name);
        alert.setView(v);

        alert.setNegativeButton(getResources().getString(R.string.dialog_cancel), null);

        alert.setPositiveButton(getResources().getString(R.string.dialog_Save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // Trimmed, so a name of only spaces counts as empty and shows the toast instead of
                // calling the server.
                String value = input.getText().toString().trim();

                if (!value.isEmpty()) {

                    Callback<Checklist> cb = new Callback<Checklist>() {

                        @Override
                        public void success(Checklist newList, Response response) {

                            hideKeyboard();
                            // Store in DB
                            ChecklistHelper helper = new ChecklistHelper(cxt);
                            // Only the name comes from the response. The checklist passed in is
                            // the same object held in the adapter's list, so notifyDataSetChanged
                            // redraws it with the new name.
                            checklist.name = newList.name;
                            helper.storeChecklist(checklist);
                            mAdapter.notifyDataSetChanged();

                            // The open list's new name is also used as the navigation title.
                            if (checklist.id.equals(mAdapter.currentListId))
                                activity.navigationTitle = checklist.name;
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            ExHelper.Log(cxt, activity.getString(R.string.errors_checklist_rename), error);
                        }

                    };

                    // The trimmed name is sent, not the raw text.
                    WhiskService.getInstance(cxt).updateChecklist(checklist.id, new CreateChecklistPost(value, false), cb);

                } else
                    Toast.makeText(cxt, getResources().getString(R.string.message_pleaseEnterAName), Toast.LENGTH_SHORT).show();
            }
        });

        alert.show();
    }

    /**
     * show dialog for deleting selected list
     */
    private void showDeleteDialog(final Checklist checklist) {

        AlertDialog.Builder alert = new AlertDialog.Builder(cxt);

        alert.setMessage(getResources().getString(R.string.checklist_deleteListDialogTitle) + " " + checklist.name + "?");

        alert.setNegativeButton(getResources().getString(R.string.dialog_cancel), null);

        alert.setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Set before the request and cleared in both callbacks, so it is true only while a
                // delete is in flight.
                checklistHelper.deleting = true;
                Callback<Response> cb = new Callback<Response>() {

                    @Override
                    public void success(Response result, Response response) {
                        checklistHelper.deleteChecklist(checklist);
                        // Removes the row at currentSelectedPos, the adapter position recorded by
                        // the long press that opened this menu.
                        mAdapter.removeItem(mAdapter.currentSelectedPos);
                        checklistHelper.deleting = false;
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        checklistHelper.deleting = false;
                        ExHelper.Log(cxt, activity.getString(R.string.errors_delete_checklist), error);
                    }

                };

                WhiskService.getInstance(cxt).deleteChecklist(checklist.id, cb);
            }
        });

        alert.show();
    }

    /**
     * Adapter position 0 is always the create-list header, so a list at index i in checklists is
     * shown at position i + 1.
     */
    public class HeaderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener, View.OnLongClickListener, View.OnCreateContextMenuListener {

        private List<Checklist> checklists;
        private static final int TYPE_ITEM = 1;
        private static final int TYPE_HEADER = 0;
        /**
         * Assigned by the VHHeader constructor; each new header holder overwrites it.
         */
        public EditText addListText;
        /**
         * Read from the "currentList" setting; the row whose id matches is drawn green with a
         * tick.
         */
        public String currentListId;
        /**
         * An adapter position, so 0 means no item has been tapped or long-pressed yet; the context
         * menu relies on that.
         */
        public int currentSelectedPos;

        public HeaderAdapter(List<Checklist> checklists) {
            this.checklists = checklists;
            // There is a single listener slot on the RecyclerView, so each new adapter takes over
            // the context menu from the previous one.
            mRecyclerView.setOnCreateContextMenuListener(this);
            loadCurrentListId();

        }

        void loadCurrentListId() {
            currentListId = SettingsHelper.getInstance(cxt).getString("currentList");
        }

        /**
         * pos is an adapter position, and getItem maps it to index pos - 1. For example, with
         * lists [A, B, C], a long press on B gives pos 2, so B is removed, leaving [A, C]. If B
         * was the current list, A becomes current without closing the drawer. The delete menu is
         * only offered when more than one list exists, so checklists.get(0) has an element.
         */
        public void removeItem(int pos) {

            notifyItemRemoved(pos);

            Checklist listBeingRemoved = getItem(pos);
            checklists.remove(listBeingRemoved);

            if (listBeingRemoved.id.equals(currentListId)) {
                // set zero index list as selected list
                selectList(checklists.get(0), false);
            }
        }

        /**
         * At least one list must remain
         */
        public boolean canDeleteLists() {
            // The delete menu item checks this first, so the last remaining list can never be
            // deleted from here.
            return (checklists.size() > 1);
        }

        /**
         * Update UI
         */
        public void refresh() {

            loadCurrentListId();
            notifyDataSetChanged();
        }

        /**
         * Index 0 in checklists is adapter position 1, just under the header, hence
         * notifyItemInserted(1).
         */
        public void addItem(Checklist checklist) {
            checklists.add(0, checklist);
            notifyItemInserted(1);
        }

        @Override
        public void onClick(View view) {

            // The tag is the holder set in onCreateViewHolder, which gives the row's current
            // adapter position.
            VHItem holder = (VHItem) view.getTag();
            currentSelectedPos = holder.getPosition();

            Checklist list = getItem(currentSelectedPos);
            selectList(list, true);
        }

        /**
         * The order matters. The id is saved to settings before refresh rereads it, so the tick
         * lands on this list. The open ChecklistFragment is found by the current navigation title;
         * if there is none, nothing is loaded, and a fragment of another type under that tag would
         * fail the cast.
         */
        void selectList(Checklist list, boolean closeDrawer) {

            selectedList = list;

            SettingsHelper.getInstance(cxt).saveString("currentList", list.id);

            NavActivity activity = (NavActivity) cxt;

            checklistChanged = true;

            if (closeDrawer) {
                activity.closeRightDrawer();
            }

            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            ChecklistFragment frag = (ChecklistFragment) fragmentManager.findFragmentByTag(activity.currentNavItem.getNavTitle());
            if (frag != null)
                frag.loadChecklist(selectedList.id);

            refresh();
        }

        /**
         * Returning true consumes the press so onClick does not also fire. selectedList is set
         * before the menu is shown because onCreateContextMenu titles the menu with it.
         */
        @Override
        public boolean onLongClick(View view) {
            VHItem holder = (VHItem) view.getTag();
            currentSelectedPos = holder.getPosition();

            selectedList = getItem(currentSelectedPos);

            mRecyclerView.showContextMenuForChild(view);

            return true;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;

            // Only item rows get click listeners and the holder tag; the header row has neither.
            if (viewType == TYPE_ITEM) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_checklist, parent, false);
                VHItem item = new VHItem(v);
                holder = item;

                item.layout.setOnClickListener(this);
                item.layout.setOnLongClickListener(this);

                item.layout.setTag(holder);

            } else if (viewType == TYPE_HEADER) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_checklist_selection_header, parent, false);
                holder = new VHHeader(v);

            } else {
                // Only TYPE_ITEM and TYPE_HEADER are ever returned by getItemViewType, so any
                // other value is rejected.
                throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            if (holder instanceof VHItem) {

                Checklist list = getItem(position);
                int selectedColor = getResources().getColor(R.color.whisk_green);
                int defaultColor = getResources().getColor(R.color.darker_grey);

                VHItem item = (VHItem) holder;

                // Both branches set the colours and the tick visibility, because recycled rows
                // keep whatever the last bind gave them.
                if (list.id.equals(currentListId)) {

                    item.nameTextView.setTextColor(selectedColor);
                    item.dateTextView.setTextColor(selectedColor);
                    item.tickImage.setVisibility(View.VISIBLE);

                } else {
                    item.nameTextView.setTextColor(defaultColor);
                    item.dateTextView.setTextColor(defaultColor);
                    item.tickImage.setVisibility(View.GONE);
                }

                item.nameTextView.setText(list.name);
                // Shown as a long date with a short time in the device's default locale.
                item.dateTextView.setText(DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, Locale.getDefault()).format(list.updatedAt));

            } else if (holder instanceof VHHeader) {
                VHHeader header = (VHHeader) holder;

                // create the list when Enter is pressed
                header.editText.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        boolean handled = false;

                        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                            createChecklist(false);
                            handled = true;
                        }
                        return handled;
                    }
                });
            }
        }

        /**
         * Unlike rename, the name is not trimmed, so spaces alone are sent. An empty box does
         * nothing, and no loading state is shown. setLoading is paired with setLoaded on both
         * success and failure. When selectList is true, the new list becomes current and the
         * drawer closes.
         */
        public void createChecklist(final boolean selectList) {

            String name = addListText.getText().toString();

            if (!name.isEmpty()) {

                hideKeyboard();

                setLoading();

                Callback<Checklist> cb = new Callback<Checklist>() {

                    @Override
                    public void success(Checklist checklist, Response response) {

                        /** Received the response and checklist **/
                        // Store in local db
                        ChecklistHelper helper = new ChecklistHelper(cxt);
                        // A new ChecklistHelper is created here instead of using the fragment's
                        // field.
                        helper.storeChecklist(checklist);

                        // Clear the text box
                        addListText.setText("");
                        setLoaded();

                        // insert new item to drawer
                        mAdapter.addItem(checklist);

                        if (selectList)
                            selectList(checklist, true);
                    }

                    @Override
                    public void failure(RetrofitError error) {

                        /** Handle the error **/
                        Toast.makeText(cxt, "Couldn't create list", Toast.LENGTH_SHORT).show();
                        setLoaded();
                    }
                };

                WhiskService.getInstance(cxt).createChecklist(new CreateChecklistPost(name, false), cb);
            }
        }

        /**
         * Not trimmed, so a box holding only spaces counts as having text and triggers a create
         * from the Done button.
         */
        public boolean hasTextInCreate() {

            return !addListText.getText().toString().isEmpty();

        }

        @Override
        public int getItemCount() {
            // One extra row for the header.
            return checklists.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            return isPositionHeader(position) ? TYPE_HEADER : TYPE_ITEM;
        }

        private boolean isPositionHeader(int position) {
            return position == 0;
        }

        /**
         * Only valid for item positions; position 0, the header, would ask for index -1.
         */
        public Checklist getItem(int pos) {
            return checklists.get(pos - 1);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

            // only if an item is selected
            if (currentSelectedPos > 0) {

                menu.setHeaderTitle(selectedList.name);

                getActivity().getMenuInflater().inflate(R.menu.context_checklist, menu);

                MenuItem deleteItem = menu.findItem(R.id.item_delete);
                deleteItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        if (canDeleteLists())
                            showDeleteDialog(selectedList);
                        else
                            Toast.makeText(cxt, getResources().getString(R.string.message_mustHaveList), Toast.LENGTH_SHORT).show();
                        return true;
                    }
                });

                MenuItem renameItem = menu.findItem(R.id.item_edit);
                renameItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        showRenameDialog(selectedList);
                        return true;
                    }
                });
            }

        }

        /**
         * layout is the clickable row root that carries this holder as its tag for onClick and
         * onLongClick.
         */
        class VHItem extends RecyclerView.ViewHolder {

            public TextView nameTextView;
            public TextView dateTextView;
            public View layout;
            public ImageView tickImage;

            public VHItem(View v) {
                super(v);

                this.nameTextView = (TextView) v.findViewById(R.id.checklistName);
                this.dateTextView = (TextView) v.findViewById(R.id.checklistDate);
                this.layout = v.findViewById(R.id.listitem_checklist);
                this.tickImage = (ImageView) v.findViewById(R.id.tickImage);
            }
        }

        class VHHeader extends RecyclerView.ViewHolder {

            public EditText editText;

            public VHHeader(View v) {

                super(v);
                this.editText = (EditText) v.findViewById(R.id.txtCreateNewList);
                // This hands the header's EditText to the adapter so createChecklist and
                // hasTextInCreate can read it.
                addListText = editText;
            }

        }
    }
}
