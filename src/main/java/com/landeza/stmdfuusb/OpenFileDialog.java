/*
 * Builds a file and folder chooser on top of AlertDialog.Builder, with every view created in code:
 * a top row holding a ".." back item and a new-folder button, the file list, a row for typing a
 * name, and a file-format spinner along the bottom. Callers chain the setters and then call
 * show(). show() wires the positive button, fills the list from currentPath, hides the groups the
 * chosen mode does not use, and disables OK until a choice exists. List clicks, the back item, new
 * folders and format changes all change currentPath or the filter, then go through rebuildFiles(),
 * which refills the shared files list, retitles the dialog and clears the selection. The chosen
 * path and the active format id are handed to OpenDialogListener.
 */
package com.landeza.stmdfuusb;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.SystemClock;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class OpenFileDialog extends AlertDialog.Builder{

	/**
	 * Starts at the external storage root; every listing, the title, the ".." visibility and each
	 * returned path are derived from this value.
	 */
	private String currentPath = Environment.getExternalStorageDirectory().getPath();
	/**
	 * The same list object is handed to mFileAdapter in show(), so rebuildFiles() edits it in
	 * place rather than replacing it.
	 */
	private List<File> files = new ArrayList<File>();
	private TextView title;
	private ListView mFileListView;
	private Drawable folderIcon;
	private Drawable fileIcon;
	private OpenDialogListener listener;
	/**
	 * Regex that file names are matched against in lower case; null lets every file through.
	 */
	private String mFilenameFilterStr;
	private View mBackView;
	/**
	 * List position of the highlighted file, or -1 for none; OK-button enabling follows it through
	 * setSelectedIndex().
	 */
	private int mSelectedIndex = -1;
	/**
	 * Time of the previous click on a file, on the elapsedRealtime clock, used to detect a double
	 * click.
	 */
	private long mLastClickTick = 0;
	private String mSelectButtonCaption;
	private boolean mIsDirectorySelection = false;
	private boolean mIsEditMode = false;
	private String accessDeniedMessage;
	private ImageButton mBtNewFolder;
	private Button mBtPositive;
	private EditText mEdInputName;
	private TextView mTvInputPath;
	private ViewGroup mEditGroup;
	private ViewGroup mFileFormatGroup;
	private Spinner mSpFileFormat;
	private CFileFormatList mFileFormatList;
	private ViewGroup mTopControlPanel;

	/**
	 * Set only by show(); until then the positive button and dismiss are not available.
	 */
	private AlertDialog mDialog;
	private CFileAdapter mFileAdapter;

	private Context mContext;
	private Resources mResources;

    /**
     * Names are matched in lower case against mFilenameFilterStr as a whole-string regex.
     * Directories always pass so the user can still navigate, and files do while no filter is set.
     */
    private FilenameFilter mFilenameFilter= new FilenameFilter(){
        public boolean accept(File dir, String name) {
        	String sPathName = String.format("%s/%s", dir.getPath(), name);
        	File file = new File(sPathName);
        	if(file.isFile() && mFilenameFilterStr != null)
        		return name.toLowerCase().matches(mFilenameFilterStr);
        	else
        		return true;
        }
    };

	
	/**
	 * format is the id of the active CFileFormat, or -1 when none is active.
	 */
	public interface OpenDialogListener{
		public void OnSelectedFile(String fileName, int format);
	}

	public class CFileFormat {
		private int mId;
		private String mName;
		private String mFilter;

		public CFileFormat(int id, String name, String filter) {
			mId = id; mName = name; mFilter = filter;
		}

		public int getId() { return mId; }
		public String getName() { return mName; }
		public String getFilter() { return mFilter; }
	}

	/**
	 * Keeps the registered formats in spinner order, plus one active entry; a null active entry
	 * means no format applies.
	 */
	public class CFileFormatList extends ArrayList<CFileFormat> {
		private CFileFormat mActiveFormat = null;

		public ArrayList<String> getFormatNames() {
			ArrayList<String> nameList = new ArrayList<String>();
			for(int i = 0; i < size(); i++) {
				CFileFormat fileFormat = get(i);
				nameList.add(fileFormat.getName());
			}
			return nameList;
		}
		/**
		 * An out-of-range index such as -1 clears the active format instead of throwing.
		 */
		public void setActiveByIndex(int index) {
			if(index>=0 && index<size()) {
				mActiveFormat = get(index);
			} else {
				mActiveFormat = null;	
			}
		}
		/**
		 * Picks the first entry with a matching id; an unknown id clears the active format.
		 */
		public void setActiveById(int id) {
			for(int i = 0; i < size(); i++) {
				CFileFormat fileFormat = get(i);
				if(fileFormat.getId()==id) {
					mActiveFormat = fileFormat;
					return;
				}
			}
			mActiveFormat = null;
		}
		public String getActiveFilter() {
			if(null != mActiveFormat) {
				return mActiveFormat.getFilter();
			} else {
				return "";
			}
		}
		public int getActiveId() {
			if(null != mActiveFormat) {
				return mActiveFormat.getId();
			} else {
				return -1;
			}
		}
		/**
		 * Compares by reference and returns -1 when nothing is active; show() passes the result
		 * straight to the spinner.
		 */
		public int getActiveIndex() {
			for(int i = 0; i < size(); i++) {
				if(mActiveFormat==get(i)) {
					return i;
				}
			}
			return -1;
		}
	}

	private class CFileFormatAdapter extends ArrayAdapter<String> {

		public CFileFormatAdapter(Context context, ArrayList<String> fileFormatList) {
			super(context, android.R.layout.simple_spinner_item, fileFormatList);
			setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		}
	}

	/**
	 * Shows each File by name with a folder or file icon, and highlights the file at
	 * mSelectedIndex.
	 */
	private class CFileAdapter extends ArrayAdapter<File>{

		public CFileAdapter(Context context, List<File> files) {
			super(context, android.R.layout.simple_list_item_1, files);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// simple_list_item_1 yields a TextView whose text would be File.toString(), the full
			// path, so it is replaced with just the name.
			TextView view = (TextView)super.getView(position, convertView, parent);
			int colorId = android.R.color.transparent;
			File f = getItem(position);
			if(view != null){
				view.setText(f.getName());
				if(f.isDirectory()) {
					setDrawable(view, folderIcon);
				} else {
					setDrawable(view, fileIcon);
					// Only files get the highlight, because a click on a directory navigates away
					// instead of selecting it.
					if(mSelectedIndex == position) colorId = android.R.color.holo_blue_dark;
				}
				// The colour is set on every call because recycled views may still carry the
				// highlight from another row.
				view.setBackgroundColor(getContext().getResources().getColor(colorId));
			}
			return view;
		}
		private void setDrawable(TextView v, Drawable d) {
			if(v != null) {
				if(d != null) {
						// setCompoundDrawables draws with the drawable's own bounds, so a fixed
						// 60x60 box is set first.
						d.setBounds(0, 0, 60, 60);
						v.setCompoundDrawables(d, null, null, null);
				} else {
					v.setCompoundDrawables(null, null, null, null);
				}
			}
		}
	}
	
	/**
	 * title must exist before changeTitle() measures it with its Paint. The RelativeLayout rules
	 * chain bottom-up by view id: the format group is pinned to the bottom, the edit group sits
	 * above it and the list sits above the edit group, so each group has to get its id before the
	 * next rule refers to it.
	 */
	public OpenFileDialog(Context context) {
		super(context);

		mContext = context;
		mResources = context.getResources();
		mFileFormatList = new CFileFormatList();
		mSelectButtonCaption = context.getResources().getString(android.R.string.ok);
		title = createTitle(context);
		// Edit mode is still off here, so changeTitle() does not yet touch the edit row's views.
		changeTitle();

		RelativeLayout mainLay = createMainLayout(context);

		createFileTypeGroup(context);
		LayoutParams fileFormatGroupParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		fileFormatGroupParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mainLay.addView(mFileFormatGroup, fileFormatGroupParam);

		createEditGroup(context);
		LayoutParams editGroupParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		editGroupParam.addRule(RelativeLayout.ABOVE, mFileFormatGroup.getId());
		mainLay.addView(mEditGroup, editGroupParam);
		
		LinearLayout listLay = createLinearLayout(context);
		
		createTopControlPanel(context);
		listLay.addView(mTopControlPanel);
		mFileListView = createListView(context);

		listLay.addView(mFileListView);
		
		LayoutParams listParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		listParam.addRule(RelativeLayout.ABOVE, mEditGroup.getId());
		mainLay.addView(listLay, listParam);

		// A null listener on Cancel means it only dismisses the dialog.
		setCustomTitle(title)
			.setView(mainLay)
			.setNegativeButton(android.R.string.cancel, null);
	}
	
	public AlertDialog show(){
		// The handler is built at show time, so it reads whatever mode flags were set by then.
		// Directory selection returns currentPath, edit mode returns the typed name, and otherwise
		// the highlighted file is returned; with nothing chosen, no callback is made.
		this.setPositiveButton(mSelectButtonCaption, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(listener != null) {
					if(mIsDirectorySelection) {
						listener.OnSelectedFile(currentPath, mFileFormatList.getActiveId());
					} else {
						if(mIsEditMode) {
							// For example, currentPath "/a/b" with "fw.bin" typed gives
							// "/a/b/fw.bin"; the text is not checked here.
							String sSavePath = currentPath + "/" + mEdInputName.getText().toString();
							listener.OnSelectedFile(sSavePath, mFileFormatList.getActiveId());
						} else if (mSelectedIndex > -1) {
							// The item is a File, so toString() gives its path.
							listener.OnSelectedFile(mFileListView.getItemAtPosition(mSelectedIndex).toString(), mFileFormatList.getActiveId());
						} // else: ignore
					}
				}
			}
		});
		// The list is filled here rather than in the constructor so that the filter and start path
		// set through the setters apply.
		files.addAll(getFiles(currentPath));
		mFileAdapter = new CFileAdapter(getContext(), files);
		mFileListView.setAdapter(mFileAdapter);

		if(mFileFormatList.isEmpty()) {
			// INVISIBLE still takes up space, so the edit group anchored above it keeps its
			// position.
			mFileFormatGroup.setVisibility(View.INVISIBLE);
		} else {
			CFileFormatAdapter fileFormatAdapter = new CFileFormatAdapter(getContext(), mFileFormatList.getFormatNames());
			mSpFileFormat.setAdapter(fileFormatAdapter);
			mSpFileFormat.setSelection(mFileFormatList.getActiveIndex());
		}

		// The name row and the new-folder button appear only in edit mode.
		if(mIsEditMode) {
		} else {
			mEditGroup.setVisibility(View.GONE);
			mBtNewFolder.setVisibility(View.GONE);
		}
		
		File file = new File(currentPath);
		if(file.getParentFile() == null)
			mBackView.setVisibility(View.INVISIBLE);

		mDialog = super.show();
		// The button exists only once super.show() has created the dialog, which is why enabling
		// it happens after that call.
		mBtPositive = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		// OK stays disabled until a file is selected or a name is confirmed; in directory
		// selection the current folder is always a valid answer.
		if(!mIsDirectorySelection) mBtPositive.setEnabled(false);
		
		// The name field starts without focus; the touch listener in createEditGroup makes it
		// focusable again on the first touch.
		if(mIsEditMode) mEdInputName.setFocusable(false);

		return mDialog;
	}
	
	/**
	 * Takes effect at the next listing; the regex must match the whole lower-cased name.
	 */
	public OpenFileDialog setFilter(String filter) {
		mFilenameFilterStr = filter;
		return this;
	}

	public OpenFileDialog setOpenDialogListener(OpenDialogListener listener) {
		this.listener = listener;
		return this;
	}

	public OpenFileDialog setFolderIcon(Drawable drawable) {
		this.folderIcon = drawable;
		return this;
	}

	public OpenFileDialog setFileIcon(Drawable drawable) {
		this.fileIcon = drawable;
		return this;
	}
	
	/**
	 * A null or nonexistent path is ignored and the previous start path stays.
	 */
	public OpenFileDialog setStartPath(String sPath) {
		if(sPath != null) {
			File pathOb = new File(sPath);
			if(pathOb != null && pathOb.exists()) {
				this.currentPath = sPath;
				changeTitle();
			}
		}
		return this;
	}
	
	public OpenFileDialog setIsDirectorySelectionOption() {
		mIsDirectorySelection = true;
		return this;
	}
	
	public OpenFileDialog setIsEditModeOption() {
		mIsEditMode = true;
		// Runs so that the edit row gets the current path prefix and an empty name.
		changeTitle();
		return this;
	}
	
	public OpenFileDialog setSelectButtonCaption(String caption) {
		mSelectButtonCaption = caption;
		return this;
	}
	
	public OpenFileDialog setAccessDeniedMessage(String msg) {
		accessDeniedMessage = msg;
		return this;
	}

	static private Display getDefaultDisplay(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		return wm.getDefaultDisplay();
	}
	static private Point getScreenSize(Context context) {
		Point screenSize = new Point();
		getDefaultDisplay(context).getSize(screenSize);
		return screenSize;
	}

	/**
	 * Uses the full screen height, so the list column asks to be as tall as the screen.
	 */
	static private int getLinearLayoutMinHeight(Context context) {
		return getScreenSize(context).y;
	}

	private RelativeLayout createRelativeLayout(Context context) {
		return new RelativeLayout(context);
	}
	private LinearLayout createLinearLayout(Context context) {
		LinearLayout l = new LinearLayout(context);
		l.setOrientation(LinearLayout.VERTICAL);
		l.setMinimumHeight(getLinearLayoutMinHeight(context));
		return l;
	}
	private LinearLayout createLinearLayoutH(Context context) {
		LinearLayout l = new LinearLayout(context);
		l.setOrientation(LinearLayout.HORIZONTAL);
		l.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return l;
	}
	private RelativeLayout createMainLayout(Context context) {
		return createRelativeLayout(context);
	}
	/**
	 * Resolves the theme's small list-item height to pixels for the current display metrics.
	 */
	private int getItemHeight(Context context) {
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeightSmall, value, true);
		DisplayMetrics metrics = new DisplayMetrics();
		getDefaultDisplay(context).getMetrics(metrics);
		return (int)TypedValue.complexToDimension(value.data, metrics);
	}
	private TextView createTextView(Context context, int textAppearance) {
		TextView tv = new TextView(context);
		tv.setTextAppearance(context, textAppearance);
		final int minHeight = getItemHeight(context);
		tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, minHeight));
		tv.setMinHeight(minHeight);
		tv.setGravity(Gravity.CENTER_VERTICAL);
		tv.setPadding(15, 0, 0, 0);
		return tv;
	}

	private TextView createTitle(Context context) {
		return createTextView(context, android.R.style.TextAppearance_DeviceDefault_DialogWindowTitle);
	}

	private void createFileTypeGroup(Context context) {
		mFileFormatGroup = createRelativeLayout(context);
		mFileFormatGroup.setId(R.id.openFileDialogFileFormatGroupId);
		mFileFormatGroup.setBackgroundColor(Color.DKGRAY);
		
		mSpFileFormat = new Spinner(context);
		mSpFileFormat.setId(R.id.openFileDialogFileFormatSpinId);
		LayoutParams spinParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		spinParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		spinParam.addRule(RelativeLayout.ALIGN_PARENT_END);
		mFileFormatGroup.addView(mSpFileFormat, spinParam);

		TextView formatCaption = new TextView(context);
		formatCaption.setText(R.string.ofd_cap_file_format);
		formatCaption.setPadding(4, 2, 4, 0);
		LayoutParams formatCaptionParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		formatCaptionParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		formatCaptionParam.addRule(RelativeLayout.ALIGN_PARENT_START);
		mFileFormatGroup.addView(formatCaption, formatCaptionParam);

		// Each spinner choice goes through setFileFormat(), which replaces the filter and relists
		// the current folder.
		mSpFileFormat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				setFileFormat(pos);
			}
			@Override public void onNothingSelected(AdapterView<?> arg0) { }
		});
	}

	private void createTopControlPanel(Context context) {
		mTopControlPanel = createRelativeLayout(context);
		createNewFolderButton(context);
		LayoutParams btnParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		btnParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		btnParam.addRule(RelativeLayout.ALIGN_PARENT_END);
		mTopControlPanel.addView(mBtNewFolder, btnParam);
		
		createBackItem(context);
		LayoutParams backItemParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// The back item fills the width left of the new-folder button, so the button needs its id
		// before this rule is added.
		backItemParam.addRule(RelativeLayout.LEFT_OF, mBtNewFolder.getId());
		mTopControlPanel.addView(mBackView, backItemParam);
		
		// Hides ".." when the start path is already a filesystem root.
		updateBackVisibility();
	}

	private void createEditGroup(Context context) {
		mEditGroup = createLinearLayoutH(context);
		mEditGroup.setId(R.id.openFileDialogEditGroupId);

        mEdInputName = new EditText(context);
		mEdInputName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		mEdInputName.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Any key press in the name field drops the list selection, so the typed name, not a
		// highlighted file, is what OK returns.
		mEdInputName.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(isSelectedIndexSet()) { 
					clearSelectedIndex();
					mFileAdapter.notifyDataSetChanged();
				}
				return false;
			}
		});
		mEdInputName.setOnEditorActionListener(new TextView.OnEditorActionListener() { 
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// data input finished
				mBtPositive.setEnabled(v.getText().length()>0);
				return false;
			}
		});
		mEdInputName.setOnTouchListener(new View.OnTouchListener() {  
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Undoes the non-focusable state set at the end of show(), so the first touch can
				// bring up input.
				if(!v.isFocusable()) {
					mEdInputName.setFocusableInTouchMode(true);
					mEdInputName.requestFocus();
				}
				return false;
			}  
		}); 

		mTvInputPath = new TextView(context);
		mEditGroup.addView(mTvInputPath);

		mEditGroup.addView(mEdInputName);

		// changeTitle() overwrites this with the shown path plus "/" whenever edit mode is on.
		mTvInputPath.setText("/sdcard/_work/downloads/");
	}

	private void createNewFolderButton(Context context) {
		mBtNewFolder = new ImageButton(context);
		mBtNewFolder.setId(R.id.openFileDialogNewFolderId);
		mBtNewFolder.setBackgroundColor(Color.TRANSPARENT);
		mBtNewFolder.setImageResource(R.drawable.new_folder);
		mBtNewFolder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	startMakeNewFolder();
			}
		});
	}

	private void createBackItem(Context context) {
	    TextView view = createTextView(context, android.R.style.TextAppearance_DeviceDefault_Large); 
		Drawable d = getContext().getResources().getDrawable(android.R.drawable.ic_menu_directions);
		// Fixed bounds are required, as in CFileAdapter.setDrawable, for setCompoundDrawables to
		// draw the icon.
		d.setBounds(0, 0, 60, 60);
		view.setCompoundDrawables(d, null, null, null);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		view.setText("..");
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				File curDirectory = new File(currentPath);
				File parentDirectory = curDirectory.getParentFile();
				// getParentFile() is null at a root, so the click then does nothing.
				if(parentDirectory != null) {
					currentPath = parentDirectory.getPath();
					rebuildFiles();
				}
			}
		});
		mBackView = view;
		
	}
	/**
	 * Adds 80 px to the measured extent as a margin; for example, bounds with left 2 and width 300
	 * give 382.
	 */
	public int getTextWidth(String text, Paint paint) {
	    Rect rect = new Rect();
	    paint.getTextBounds(text, 0, text.length(), rect);
	    return rect.left + rect.width() + 80;
	}
	private void updateBackVisibility() {
		if(mBackView != null) {
			File file = new File(currentPath);
			if(file.getParentFile() == null)
				mBackView.setVisibility(View.INVISIBLE);
			else
				mBackView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shortens an over-wide path from the front until "..." plus the rest fits in 99% of the
	 * screen width. For example, "/x/y/z" first loses "/x" and becomes "/y/z", because the slash
	 * search starts at index 2 and so passes the leading slash. A remainder with no further slash
	 * loses two characters per pass.
	 */
	private void changeTitle() {
		String titleText = currentPath;
		int maxWidth = (int)(getScreenSize(getContext()).x * 0.99);
		int titleWidth = getTextWidth(titleText, title.getPaint());
		String abbrPrefix = "...";
		if(titleWidth > maxWidth) {
		    String path = currentPath;
		    while(getTextWidth(abbrPrefix+path, title.getPaint()) > maxWidth) {
		    	int firstSlashIndex = path.indexOf("/",2);
		    	if(firstSlashIndex > 0) {
		    		path = path.substring(firstSlashIndex);
		    	} else {
		    		path = path.substring(2);
		    	}
		    }
		    titleText = abbrPrefix + path;
		}
		title.setText(titleText);
		// In edit mode each new folder shows its path in the input row and starts with an empty
		// name.
		if(mIsEditMode) {
			mTvInputPath.setText(titleText+"/");
			mEdInputName.setText("");
			mEdInputName.setClickable(true);
			mEdInputName.setFocusableInTouchMode(true);
			mEdInputName.setFocusable(true);
		}
		updateBackVisibility();
	}

	/**
	 * Sorts directories before files, each group by case-insensitive name. A null result from
	 * listFiles, which happens for a folder that cannot be read or is not a directory, becomes an
	 * empty list.
	 */
	private List<File> getFiles(String directoryPath) {
		File dir = new File(directoryPath);
		File[] filesCollection = dir.listFiles(mFilenameFilter);

		if(filesCollection == null) filesCollection = new File[0];

		// Arrays.asList is fixed-size, but sorting in place works, and callers only copy from it.
		List<File> list = Arrays.asList(filesCollection);
		Collections.sort(list, new Comparator<File>(){
			public int compare(File file1, File file2) {
				if(file1.isDirectory() && file2.isFile()) {
					return -1;
				} else if(file1.isFile() && file2.isDirectory()){
					return 1;
				} else {
					return file1.getName().toLowerCase().compareTo(file2.getName().toLowerCase());
				}
			}				
		});

		return list;
	}

	private void rebuildFiles() {
		try {
			// The new listing is read before the shared list is cleared.
			List<File> files = getFiles(currentPath);
			this.files.clear();
			// The title comes first, since in edit mode it clears the typed name.
			changeTitle();
			clearSelectedIndex();
			this.files.addAll(files);
			mFileAdapter.notifyDataSetChanged();
		} catch(NullPointerException e){
			String s = getContext().getResources().getString(android.R.string.unknownName);
			if(accessDeniedMessage != null && !accessDeniedMessage.equals("")) s = accessDeniedMessage;
			Toast.makeText(getContext(), s, Toast.LENGTH_SHORT).show();
		}
		// Runs whether or not relisting succeeded.
		mFileListView.setSelection(-1);
	}

	private ListView createListView(Context context) {
		ListView listView = new ListView(context);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
				// A directory click navigates into it. A file click selects a new file, and in
				// edit mode copies its name into the field. A second click on the selected file
				// clears the selection in edit mode; otherwise, if it falls within 500 ms of the
				// previous file click, it returns that file and closes the dialog. For example, a
				// click at 1000 ms selects row 3 and a click on row 3 at 1300 ms is a double
				// click, since 300 <= 500.
				CFileAdapter adapter = (CFileAdapter)parent.getAdapter();
				File selectedFile = adapter.getItem(which);
				if(selectedFile.isDirectory()) {
					currentPath = selectedFile.getPath();
					rebuildFiles();					
				} else {
					long currentTick = SystemClock.elapsedRealtime();
					if(!mIsDirectorySelection) {
						if(which != mSelectedIndex) {
							if(mIsEditMode) mEdInputName.setText(selectedFile.getName());
							setSelectedIndex(which);
						} else {
							if(mIsEditMode) {
								clearSelectedIndex();
							} else {
								// Interval between double clicks
								long interval = 500; // 500 ms
								if(listener != null && currentTick - mLastClickTick <= interval) {
									listener.OnSelectedFile(mFileListView.getItemAtPosition(mSelectedIndex).toString(), mFileFormatList.getActiveId()); 
									mDialog.dismiss();		
								}
							}
						}
						// Redraws the rows so the highlight follows mSelectedIndex.
						adapter.notifyDataSetChanged();
					}
					// Updated for every file click, in directory selection too, so the interval is
					// always measured from the latest click.
					mLastClickTick = currentTick; 
				}
			}
		});
		return listView;
	}

	private EditText createEditView(Context context) {
		return new EditText(context);
	}
	
	/**
	 * A valid index always enables OK. Clearing it leaves OK enabled in directory selection,
	 * enables it in edit mode only when a name is typed, and disables it otherwise.
	 */
	private void setSelectedIndex(int sel) {
		mSelectedIndex = sel;
		if(isSelectedIndexSet()) {
			mBtPositive.setEnabled(true);
		} else if(!mIsDirectorySelection) {
			if(mIsEditMode)  mBtPositive.setEnabled(mEdInputName.getText().toString().length()>0);
			else mBtPositive.setEnabled(false);
		}
	}
	
	private void clearSelectedIndex() {
		setSelectedIndex(-1);
	}

	private boolean isSelectedIndexSet() {
		return (mSelectedIndex>=0);
	}

	/**
	 * The format list is read into the spinner only in show(), so changes must be made before that
	 * call.
	 */
	public void clearFileFormatList() {
		mFileFormatList.clear();
	}

	public void addFileFormat(int id, String name, String filter) {
		CFileFormat ff = new CFileFormat(id, name, filter);
		mFileFormatList.add(ff);
	}

	public void setActiveFileFormatId(int id) {
		mFileFormatList.setActiveById(id);
	}

	/**
	 * Relists at once, because the filter is replaced by the format's own pattern, which is ""
	 * when the index picks no format.
	 */
	private void setFileFormat(int index) {
		mFileFormatList.setActiveByIndex(index);
		String filter = mFileFormatList.getActiveFilter();
		setFilter(filter);
		rebuildFiles();
	}

	private void startMakeNewFolder() {

        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);

		alert.setTitle(R.string.ofd_title_new_folder);
		alert.setMessage(R.string.ofd_cap_new_folder);

	    final EditText edName = new EditText(mContext);
        alert.setView(edName);

		DialogInterface.OnClickListener cb = new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	String sName = edName.getText().toString();
	        	// Surrounding whitespace is trimmed before the name is checked.
	        	makeNewFolder(sName.trim());
	        }
		};
		alert.setPositiveButton("OK", cb);
		alert.setNegativeButton(android.R.string.cancel, null);
		alert.show();
	}

	/**
	 * Refuses an empty name or an existing path, with a toast for each. mkdirs() also creates any
	 * missing parents, so "a/b" makes both folders. On success the dialog moves into the new
	 * folder.
	 */
	private void makeNewFolder(String sName) {
		
		if(sName.length() == 0) {
			String s = mResources.getString(R.string.ofd_msg_empty_folder_name);
			Toast.makeText(mContext, s, Toast.LENGTH_SHORT).show();
			return;
		}

    	String newPath = currentPath + "/" + sName;

		File dir = new File(newPath);
		
		if(dir.exists()) {
			String s = mResources.getString(R.string.ofd_msg_folder_exists, sName);
			Toast.makeText(mContext, s, Toast.LENGTH_SHORT).show();
			return;
		}
		
		if(!dir.mkdirs()) {
			String s = mResources.getString(R.string.ofd_msg_folder_creation_failed, sName);
			Toast.makeText(mContext, s, Toast.LENGTH_SHORT).show();
			return;
		}
		
		currentPath = newPath;
		rebuildFiles();
	}
	
}
