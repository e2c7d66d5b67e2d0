/*
 * Search screen over the notes held in the shared AppData lists. onCreate loads those lists in the
 * background with Loader when either one is missing, then runs init, which wires the text field,
 * the action bar, the label chips, the grid and the mode read from the intent. In top-level mode
 * each typed term is matched against all notes, and the kind, color and label buttons open a
 * nested copy of this screen in within mode. Within mode matches only mPrefilledResults, the
 * subset chosen by the extras. Results fill mNoteAdapter.mNotes, and tapping one opens
 * NewNoteActivity; the return refreshes the subset, results and chips through onActivityResult.
 */
package note.colornote.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;

import java.util.ArrayList;

import note.colornote.AppData;
import note.colornote.MyDecorator;
import note.colornote.R;
import note.colornote.Utils;
import note.colornote.model.Label;
import note.colornote.model.Note;
import note.colornote.views.LabelView;

public class SearchActivity extends BaseActivity {

    /**
     * Values of the "search_what" extra, which decide the subset prefillResults builds and the
     * hint setupSearchMode shows. A value outside 1 to 5, such as the default 0, matches no
     * branch, so within mode would start with an empty subset and keep the plain hint.
     */
    public static final int SEARCH_NOTE = 1;
    public static final int SEARCH_LIST = 2;
    public static final int SEARCH_REMINDER = 3;
    public static final int SEARCH_COLOR = 4;
    public static final int SEARCH_TAG = 5;

    /**
     * Request codes for startActivityForResult. onActivityResult handles both codes the same way.
     */
    public static final int ACTIVITY_SEARCH = 1;
    public static final int ACTIVITY_VIEW_NOTE = 2;
    EditText mSearchText;
    RecyclerView mNotesGrid;
    View mClearButton;
    LinearLayout mFilterHolder;
    FlexboxLayout mLabelsHolder;
    SimpleRecyclerAdapter mNoteAdapter;
    AppData mAppData;
    /**
     * Haystack for within mode. prefillResults only appends to it, so it has to be cleared before
     * each rebuild or notes would appear twice.
     */
    ArrayList<Note> mPrefilledResults = new ArrayList<>();
    boolean mSearchWithinMode = false;
    int lastPosition;
    /**
     * Set by setGridView from the small grid width dimension and read by onCreateViewHolder. Width
     * and height get the same value, so the cells are square.
     */
    float mItemWidth, mItemHeight;
    String mSearchTag;
    /**
     * Color index from 0 to 7, compared with Note.mColorId. It stays -1 unless color mode is
     * chosen.
     */
    int mSearchColor = -1;
    int mSearchWhat = -1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        mAppData = AppData.getInstance();
        // Loader calls init on the main thread once loading finishes, so no view is looked up or
        // filled before both lists exist.
        if (mAppData.mLabelList == null || mAppData.mNotesList == null) {
            new Loader().execute();
        } else init();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result is always forwarded as RESULT_OK, whatever the child returned. Nested search
        // screens each launch the next one for a result, so a change made deep in the chain
        // reaches every screen below it. On OK this screen rebuilds its within set, reruns the
        // current text and rebuilds the color chips and label chips.
        if (requestCode == ACTIVITY_SEARCH || requestCode == ACTIVITY_VIEW_NOTE) {
            setResult(RESULT_OK, data);
            if (resultCode == RESULT_OK) {
                // Clearing first matters because prefillResults appends. Without it, every return
                // from a child would add the subset again.
                mPrefilledResults.clear();
                prefillResults();
                // Rerunning the current text replaces the adapter contents. This also drops the
                // entries prefillResults just appended. With empty text in within mode, the grid
                // ends up showing exactly the fresh subset.
                searchNotes(mSearchText.getText().toString());
                // A note edited or deleted in the child may change which colors still occur, so
                // color visibility is worked out again.
                removeRedundantFilters();
                addLabels();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    void init() {
        mLabelsHolder = findViewById(R.id.labels_holder);
        mSearchText = findViewById(R.id.search_text);
        mNotesGrid = findViewById(R.id.recyclerview);
        mFilterHolder = findViewById(R.id.filter_holder);


        mSearchText.setVisibility(View.VISIBLE);

        mSearchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // This runs on every edit, including the setText("") from the clear button. An
                // empty field hides the clear button and sends "" to searchNotes.
                String text = s.toString();
                if (TextUtils.isEmpty(text)) {
                    mClearButton.setVisibility(View.GONE);
                } else {
                    mClearButton.setVisibility(View.VISIBLE);
                }
                searchNotes(text);
            }
        });

        // Order matters here. setupActionBar sets mClearButton, which afterTextChanged uses.
        // setGridView creates mNoteAdapter, which prefillResults fills. setupSearchMode sets
        // the mode, kind, color and tag that prefillResults filters by.
        setupActionBar();
        addLabels();
        setGridView();
        setupSearchMode();
        prefillResults();
        // The kind and color buttons are wired only at top level, so a nested screen opened by
        // them does not itself offer those buttons.
        if (!mSearchWithinMode) {
            removeRedundantFilters();
            View.OnClickListener searchWithin = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each button maps to a kind. The eight color buttons map to indices 0 to 7,
                    // in the same order as the colorName chain in setupSearchMode. For example,
                    // color3 puts color 2, which the child shows as the red hint and filters on
                    // mColorId == 2.
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("search_within", true);
                    switch (v.getId()) {
                        case R.id.search_note:
                            bundle.putInt("search_what", SEARCH_NOTE);
                            break;
                        case R.id.search_checklist:
                            bundle.putInt("search_what", SEARCH_LIST);
                            break;
                        case R.id.search_reminders:
                            bundle.putInt("search_what", SEARCH_REMINDER);
                            break;
                        case R.id.color1:
                            bundle.putInt("search_what", SEARCH_COLOR);
                            bundle.putInt("color", 0);
                            break;
                        case R.id.color2:
                            bundle.putInt("search_what", SEARCH_COLOR);
                            bundle.putInt("color", 1);
                            break;
                        case R.id.color3:
                            bundle.putInt("search_what", SEARCH_COLOR);
                            bundle.putInt("color", 2);
                            break;
                        case R.id.color4:
                            bundle.putInt("search_what", SEARCH_COLOR);
                            bundle.putInt("color", 3);
                            break;
                        case R.id.color5:
                            bundle.putInt("search_what", SEARCH_COLOR);
                            bundle.putInt("color", 4);
                            break;
                        case R.id.color6:
                            bundle.putInt("search_what", SEARCH_COLOR);
                            bundle.putInt("color", 5);
                            break;
                        case R.id.color7:
                            bundle.putInt("search_what", SEARCH_COLOR);
                            bundle.putInt("color", 6);
                            break;
                        case R.id.color8:
                            bundle.putInt("search_what", SEARCH_COLOR);
                            bundle.putInt("color", 7);
                            break;
                    }
                    // The nested screen is another SearchActivity started for a result, so its
                    // setResult reaches this screen's onActivityResult.
                    Intent sIntent = new Intent(SearchActivity.this, SearchActivity.class);
                    sIntent.putExtras(bundle);
                    startActivityForResult(sIntent, ACTIVITY_SEARCH);
                }
            };

            findViewById(R.id.search_note).setOnClickListener(searchWithin);
            findViewById(R.id.search_checklist).setOnClickListener(searchWithin);
            findViewById(R.id.search_reminders).setOnClickListener(searchWithin);
            findViewById(R.id.color8).setOnClickListener(searchWithin);
            findViewById(R.id.color7).setOnClickListener(searchWithin);
            findViewById(R.id.color6).setOnClickListener(searchWithin);
            findViewById(R.id.color5).setOnClickListener(searchWithin);
            findViewById(R.id.color4).setOnClickListener(searchWithin);
            findViewById(R.id.color3).setOnClickListener(searchWithin);
            findViewById(R.id.color2).setOnClickListener(searchWithin);
            findViewById(R.id.color1).setOnClickListener(searchWithin);
        }
        mSearchText.requestFocus();
    }


    void setupActionBar() {
        findViewById(R.id.action_back).setVisibility(View.VISIBLE);
        findViewById(R.id.action_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.title_text).setVisibility(View.GONE);
        mClearButton = findViewById(R.id.action_clear);

        mClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text already triggers searchNotes(""), which shows the filters at
                // top level. clearSearchResult then calls showFilters a second time.
                mSearchText.setText("");
                clearSearchResult();
            }
        });
    }

    /**
     * Color button i stays visible only if at least one note has mColorId i. For example, if every
     * note has color 0 or 3, only color1 and color4 remain. The work grows as 8 times the note
     * count.
     */
    void removeRedundantFilters() {
        View[] colors = {findViewById(R.id.color1), findViewById(R.id.color2),
                findViewById(R.id.color3), findViewById(R.id.color4),
                findViewById(R.id.color5), findViewById(R.id.color6),
                findViewById(R.id.color7), findViewById(R.id.color8)};

        for (int i = 0; i < 8; i++) {
            boolean found = false;
            for (Note note : mAppData.mNotesList) {
                if (note.mColorId == i) {
                    found = true;
                    break;
                }
            }
            if (found)
                colors[i].setVisibility(View.VISIBLE);
            else
                colors[i].setVisibility(View.GONE);
        }
    }

    void setupSearchMode() {
        Intent intent = getIntent();
        // Both extras are absent for a top-level launch, which gives false and 0, so every branch
        // below is skipped.
        mSearchWithinMode = intent.getBooleanExtra("search_within", false);
        mSearchWhat = intent.getIntExtra("search_what", 0);
        if (mSearchWithinMode) {
            // Within mode hides the whole filter panel, and showFilters refuses to bring it back.
            mFilterHolder.setVisibility(View.GONE);

            if (mSearchWhat == SEARCH_NOTE) {
                mSearchText.setHint(String.format(getString(R.string.search_insidee), getString(R.string.notes)));
            } else if (mSearchWhat == SEARCH_LIST) {
                mSearchText.setHint(String.format(getString(R.string.search_insidee), getString(R.string.lists)));
            } else if (mSearchWhat == SEARCH_REMINDER) {
                mSearchText.setHint(String.format(getString(R.string.search_insidee), getString(R.string.reminders)));
            } else if (mSearchWhat == SEARCH_TAG) {
                // The name is used only for the hint. The "id" extra is the label id that
                // prefillResults looks for in each note's mTagIds.
                String name = intent.getStringExtra("tagname");
                mSearchTag = intent.getStringExtra("id");
                mSearchText.setHint(String.format(getString(R.string.search_insidee), name));
            } else if (mSearchWhat == SEARCH_COLOR) {
                mSearchColor = intent.getIntExtra("color", 0);
                // An index outside 0 to 7 leaves the name empty, so the formatted hint holds an
                // empty string.
                String colorName = "";
                if (mSearchColor == 0) colorName = getString(R.string.color_white);
                else if (mSearchColor == 1) colorName = getString(R.string.color_dark_blue);
                else if (mSearchColor == 2) colorName = getString(R.string.color_red);
                else if (mSearchColor == 3) colorName = getString(R.string.color_orange);
                else if (mSearchColor == 4) colorName = getString(R.string.color_purple);
                else if (mSearchColor == 5) colorName = getString(R.string.color_yellow);
                else if (mSearchColor == 6) colorName = getString(R.string.color_teal);
                else if (mSearchColor == 7) colorName = getString(R.string.color_green);

                mSearchText.setHint(String.format(getString(R.string.search_insidee), colorName));
            }
        }
    }

    /**
     * The subset is built from the full note list at start and again when a note comes back
     * changed, and becomes the haystack for every search on this screen. In within mode the grid
     * opens already populated. Otherwise it stays empty until text is typed.
     */
    void prefillResults() {
        if (mSearchWithinMode) {
            switch (mSearchWhat) {
                case SEARCH_NOTE:
                    for (Note note : mAppData.mNotesList) {
                        // A note counts as a plain note when mCheckList is 0 and as a list when it
                        // is 1. Any other value falls in neither subset.
                        if (note.mCheckList == 0) mPrefilledResults.add(note);
                    }
                    break;
                case SEARCH_LIST:
                    for (Note note : mAppData.mNotesList) {
                        if (note.mCheckList == 1) mPrefilledResults.add(note);
                    }
                    break;
                case SEARCH_REMINDER:
                    for (Note note : mAppData.mNotesList) {
                        if (note.mReminderEnabled == 1) mPrefilledResults.add(note);
                    }
                    break;
                case SEARCH_COLOR:
                    for (Note note : mAppData.mNotesList) {
                        if (note.mColorId == mSearchColor) mPrefilledResults.add(note);
                    }
                    break;
                case SEARCH_TAG:
                    for (Note note : mAppData.mNotesList) {
                        if (note.mTagIds.contains(mSearchTag)) mPrefilledResults.add(note);
                    }
                    break;
                default:
                    break;
            }

            // This appends without clearing the adapter list. The list is empty on first start,
            // and on a return searchNotes replaces it straight after.
            mNoteAdapter.mNotes.addAll(mPrefilledResults);
            mNoteAdapter.notifyDataSetChanged();
            mNotesGrid.setAdapter(mNoteAdapter);
        }
    }


    /**
     * Fades the panel from full to half opacity over 200 ms, then sets it GONE when the fade ends.
     * The visibility check skips panels already gone. A call during a running fade starts the fade
     * again, because the panel is still VISIBLE until the end.
     */
    void hideFilters() {
        if (mFilterHolder.getVisibility() == View.VISIBLE) {
            AlphaAnimation animation = new AlphaAnimation(1.0f, 0.5f);
            animation.setDuration(200);
            animation.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.accelerate_interpolator));
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mFilterHolder.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mFilterHolder.startAnimation(animation);
        }
    }

    /**
     * The guard checks the mode, not the current visibility. At top level, every empty-text search
     * replays the fade-in even when the panel is already shown.
     */
    void showFilters() {
        if (!mSearchWithinMode) {
            AlphaAnimation animation = new AlphaAnimation(0.5f, 1.0f);
            animation.setDuration(200);
            animation.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.accelerate_interpolator));
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mFilterHolder.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            // A GONE view does not run its animation, so the filters are shown before the fade.
            mFilterHolder.setVisibility(View.VISIBLE);
            mFilterHolder.startAnimation(animation);
        }
    }


    /**
     * The column count and square item size both come from the same small_grid_width dimension, so
     * cells fill the available width evenly.
     */
    void setGridView() {
        int columnCount = Utils.calculateColumnCount(this, (int) getResources().getDimension(R.dimen.small_grid_width));
        mItemWidth = mItemHeight = Utils.calculateItemsWidth(this, (int) getResources().getDimension(R.dimen.small_grid_width));
        mNotesGrid.setLayoutManager(new GridLayoutManager(this, columnCount));

        // Removing an earlier decorator stops the spacing from stacking up if this method runs
        // more than once.
        if (mNotesGrid.getItemDecorationCount() > 0) mNotesGrid.removeItemDecorationAt(0);

        mNotesGrid.addItemDecoration(new MyDecorator(columnCount, getResources().getDimensionPixelSize(R.dimen.small_grid_padding)));

        // The adapter is created only on the first call. prefillResults and searchNotes attach it
        // to the grid later.
        if (mNoteAdapter != null)
            mNotesGrid.setAdapter(mNoteAdapter);
        else mNoteAdapter = new SimpleRecyclerAdapter();
    }


    /**
     * All chips are removed first, so rebuilding after a return does not duplicate them. A label
     * gets a chip only when at least one note carries its id. The check grows as labels times
     * notes.
     */
    void addLabels() {
        mLabelsHolder.removeAllViews();


        View.OnClickListener labelClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chip's tag holds its Label, set when the chip was built below. It supplies
                // the name for the child's hint and the id used for filtering.
                Label tag = (Label) v.getTag();
                Intent sIntent = new Intent(SearchActivity.this, SearchActivity.class);
                sIntent.putExtra("search_within", true);
                sIntent.putExtra("search_what", SEARCH_TAG);
                sIntent.putExtra("tagname", tag.mName);
                sIntent.putExtra("id", tag.mId);
                startActivityForResult(sIntent, ACTIVITY_SEARCH);
            }
        };

        for (Label label : mAppData.mLabelList) {
            boolean labelInUse = false;
            for (Note n : mAppData.mNotesList) {
                if (n.mTagIds.contains(label.mId)) {
                    labelInUse = true;
                    break;
                }
            }
            if (labelInUse) {
                // The chip is inflated with no parent and added to the holder explicitly below.
                LabelView labelIndicator = (LabelView) getLayoutInflater().inflate(R.layout.label_indicator_filter, null);
                labelIndicator.setText(label.mName);
                labelIndicator.setTag(label);
                labelIndicator.setOnClickListener(labelClickListener);
                mLabelsHolder.addView(labelIndicator);
            }
        }
    }

    /**
     * Matching is a case-insensitive substring test on title or content. The term is trimmed and
     * lowercased, so "  Milk " becomes "milk" and matches a title "Buy MILK". A whitespace-only
     * term is not empty, trims to "", and matches every note in the haystack.
     */
    void searchNotes(String term) {
        ArrayList<Note> filteredNotes = new ArrayList<>();

        ArrayList<Note> searchHaystack = mSearchWithinMode ? mPrefilledResults : mAppData.mNotesList;

        if (!TextUtils.isEmpty(term)) {
            String needle = term.trim().toLowerCase();
            for (Note note : searchHaystack) {

                String title = note.mTitle.toLowerCase();
                String body = note.mContent.toLowerCase();

                if (title.contains(needle) || body.contains(needle)) {
                    filteredNotes.add(note);
                }
            }

            // If anything matches, the filter panel fades away. If nothing matches, a toast
            // appears and the grid is emptied.
            if (filteredNotes.size() > 0) {
                hideFilters();
            } else {
                Toast.makeText(this, getString(R.string.no_results), Toast.LENGTH_SHORT).show();
            }


        } else if (mSearchWithinMode) {
           // Empty text in within mode restores the whole subset rather than an empty grid.
           filteredNotes.addAll(mPrefilledResults);
        } else {
            // Empty text at top level leaves the grid empty and brings the filter panel back.
            showFilters();
        }

        // The adapter list is replaced in place, clear then add. The adapter is set again after
        // each search.
        mNoteAdapter.mNotes.clear();
        mNoteAdapter.mNotes.addAll(filteredNotes);
        mNoteAdapter.notifyDataSetChanged();
        Utils.Log("result count : " + filteredNotes.size() + " term : " + term);

        mNotesGrid.setAdapter(mNoteAdapter);
    }

    void clearSearchResult() {
        showFilters();
    }

    /**
     * doInBackground fills the AppData lists off the main thread. onPostExecute runs on the main
     * thread, so views are touched only from init there.
     */
    class Loader extends AsyncTask<Void, Void, Void> {


        @Override
        protected Void doInBackground(Void... voids) {
            mAppData.loadData(SearchActivity.this);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            init();
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Grid adapter that reuses MainActivity's ItemHolder. The activity writes mNotes directly,
     * then calls notifyDataSetChanged.
     */
    class SimpleRecyclerAdapter extends RecyclerView.Adapter<MainActivity.ItemHolder> {

        public ArrayList<Note> mNotes;

        public SimpleRecyclerAdapter() {
            mNotes = new ArrayList<>();
        }

        @Override
        public MainActivity.ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.note, parent, false);


            // The root, image and ripple all take mItemHeight, so each cell is as tall as it is
            // wide.
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.height = (int) mItemHeight;
            view.setLayoutParams(params);

            MainActivity.ItemHolder holder = new MainActivity.ItemHolder(view);

            ViewGroup.LayoutParams params1 = holder.mImage.getLayoutParams();
            params1.height = (int) mItemHeight;
            holder.mImage.setLayoutParams(params1);

            ViewGroup.LayoutParams params2 = holder.mRipple.getLayoutParams();
            params2.height = (int) mItemHeight;
            holder.mRipple.setLayoutParams(params2);

            ViewGroup.LayoutParams params3 = holder.mTitle.getLayoutParams();
            holder.mTitle.setLayoutParams(params3);

            // The listener is attached once per holder. It casts the root's tag to an int and uses
            // it as the index into mNotes, then opens the note editor for a result with the note's
            // id and deleted flag.
            holder.mRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int) v.getTag();
                    Note note = mNoteAdapter.mNotes.get(position);
                    String noteId = note.mNoteId;
                    Intent intent = new Intent(SearchActivity.this, NewNoteActivity.class);
                    intent.putExtra("id", noteId);
                    intent.putExtra("deleted", note.mDeleted);
                    startActivityForResult(intent, ACTIVITY_VIEW_NOTE);
                }
            });

            return holder;
        }

        @Override
        public void onBindViewHolder(MainActivity.ItemHolder holder, int position) {
            // The ripple background is set on every bind, after bind has run.
            holder.bind(mNotes.get(position), position);
            holder.mRipple.setBackgroundResource(R.drawable.round_ripple);
        }

        @Override
        public int getItemCount() {
            return mNotes.size();
        }
    }
}
