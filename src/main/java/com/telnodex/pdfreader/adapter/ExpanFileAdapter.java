/*
 * Shows PDF and EPUB files grouped by folder in an expandable list, and deletes, shares, renames
 * and filters them by name. Two lists hold the groups: data is what the list shows, and dataClone
 * is the full set that filterData rebuilds data from. Group and child positions passed to remove,
 * share and rename index into data, so they refer to the rows currently shown. Deleted files are
 * taken out of both lists. Each child row's checkbox writes the file's check flag and calls
 * listenerCheckBook, so setListenerCheckBook is needed before check mode is turned on.
 */
package com.telnodex.pdfreader.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.AppCompatTextView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import com.telnodex.pdfreader.R;
import com.telnodex.pdfreader.home.LocalFragment;
import com.telnodex.pdfreader.model.PdfFileObject;
import com.telnodex.pdfreader.model.PdfFolderObject;
import com.telnodex.pdfreader.sqlite.DBAIBookProcess;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ExpanFileAdapter extends BaseExpandableListAdapter
{
	/**
	 * Groups currently shown; every position the list view reports indexes into this list.
	 */
	private ArrayList<PdfFolderObject> data;
	/**
	 * Full set of groups that filterData rebuilds data from after a query is cleared or changed.
	 */
	private ArrayList<PdfFolderObject> dataClone;

	/**
	 * Only rows bound after this call see the new mode, so refesh is needed to redraw rows already
	 * on screen.
	 */
	public void setIsAllowCheck(boolean isAllowCheck) {
		this.isAllowCheck = isAllowCheck;
	}

	/**
	 * When true, each child row shows a checkbox bound to its file's check flag.
	 */
	private boolean isAllowCheck;
	private Context context;
	ListenerCheckBook listenerCheckBook;

	public void setListenerCheckBook(ListenerCheckBook listenerCheckBook) {
		this.listenerCheckBook = listenerCheckBook;
	}

	/**
	 * Called after the file's check flag has already been set to the new state.
	 */
	public interface ListenerCheckBook{
		void onCheckBook(PdfFileObject pdfFileObject);
	}

	/**
	 * Folder references are copied into two separate lists, so later clear and add calls on data
	 * change neither the caller's list nor dataClone.
	 */
	public ExpanFileAdapter(Context context, ArrayList<PdfFolderObject> data){
		this.context = context;
		this.data = new ArrayList<>();
		this.data.addAll(data);
		this.dataClone = new ArrayList<>();
		this.dataClone.addAll(data);
	}

	@Override
	public int getGroupCount() {
		return data.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return data.get(groupPosition).getFiles().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return data.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return data.get(groupPosition).getFiles().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	/**
	 * Ids are plain positions, so children in different groups share ids; hasStableIds returns
	 * false to match.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
		// A recycled view is reused as is, and only a null one is inflated.
		if(view==null){
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.list_group_layout,null);
		}
		AppCompatTextView folderName = view.findViewById(R.id.txt_group);
		PdfFolderObject pdfFolderObject = (PdfFolderObject) getGroup(groupPosition);
		folderName.setText(pdfFolderObject.getFolderName());
		return view;
	}

	/**
	 * Deletes the file at folder + "/" + name and drops its entry. Returns true only if a delete
	 * call succeeded, so a file that does not exist returns false but its entry is still removed.
	 * If both the plain delete and Context.deleteFile fail, an error dialog is shown and the entry
	 * stays. Exceptions are logged and swallowed.
	 */
	public boolean remove(int groupPosition,int childPosition){
		PdfFolderObject folderObject = data.get(groupPosition);
		List<PdfFileObject> files = folderObject.getFiles();
		PdfFileObject pdfFileObject = files.get(childPosition);
		// The path is the file's folder and name joined with a slash, the same way
		// getFileFromPosition builds it.
		String path = pdfFileObject.getFolder()+"/"+pdfFileObject.getName();
		File file = new File(path);
		boolean isDelete = false;
		// A missing file skips deletion, so isDelete stays false and the code below drops the
		// entry.
		if(file.exists()){
			try{
				isDelete = file.delete();
				if(!isDelete){
					isDelete = deletePrivateFile(file);
					if(!isDelete){
						AlertDialog alertDialog = new AlertDialog.Builder(context).create();
						alertDialog.setTitle(R.string.error);
						alertDialog.setMessage(context.getString(R.string.error_delete));
						alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.okay), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						alertDialog.show();
					}
				}
			}
			catch (Exception e){
				e.printStackTrace();
			}

		}

		// A file still on disk keeps its entry. Otherwise the entry is removed, and a folder left
		// with no files is removed as a group.
		if(file.exists()){
			return false;
		}
		files.remove(childPosition);
		if(files.size()==0){
			// Removing the group moves every later group up one position.
			data.remove(groupPosition);
		}
		else {
			folderObject.setFiles(files);
		}
		// After filterData, the folder in data can be a new object holding a filtered list, so the
		// file is removed from dataClone's folders separately.
		removeFromClone(Collections.singletonList(pdfFileObject));
		notifyDataSetChanged();

		return isDelete;
	}

	/**
	 * Deletes several files given by group and child positions, and returns the result for the
	 * last file tried only. For example, positions (0,2), (0,5) and (1,1) become groupPositions
	 * [0,1] and the map {0:[2,5], 1:[1]}. Exceptions are swallowed, and a file that stays on disk
	 * keeps its entry.
	 */
	public boolean remove(ArrayList<LocalFragment.ItemPosition> itemPositions){
		Log.i("LocalFragment","remove: ");
		HashMap<Integer, ArrayList<Integer>> hashMap = new HashMap<>();
		ArrayList<Integer> groupPositions = new ArrayList<>();
		for(LocalFragment.ItemPosition itemPosition : itemPositions){
			int groupPosition = itemPosition.getGroupPos();
			if(!groupPositions.contains(groupPosition)){
				groupPositions.add(groupPosition);
			}
		}
		Log.i("LocalFragment","remove: "+new Gson().toJson(groupPositions));
		for(int i=0;i<groupPositions.size();i++){
			ArrayList<Integer> childPositions = new ArrayList<>();
			for(int j=0;j<itemPositions.size();j++){
				if(itemPositions.get(j).getGroupPos()==groupPositions.get(i)){
					childPositions.add(itemPositions.get(j).getChildPos());
				}
			}
			hashMap.put(groupPositions.get(i),childPositions);
		}
		Log.i("LocalFragment","remove: "+new Gson().toJson(hashMap));
		boolean isDelete = false;
		ArrayList<PdfFolderObject> emptyFolders = new ArrayList<>();
		for(Integer key : groupPositions){
			PdfFolderObject folderObject = data.get(key);
			List<PdfFileObject> files = folderObject.getFiles();
			ArrayList<Integer> childPositions = hashMap.get(key);
			ArrayList<PdfFileObject> deleteFiles = new ArrayList<>();
			// Every file is looked up by its position before any removal, and removal happens by
			// object afterwards, so deleting child 2 does not shift child 5 to a different file.
			for(Integer i : childPositions){
				PdfFileObject pdfFileObject = files.get(i);
				String path = pdfFileObject.getFolder()+"/"+pdfFileObject.getName();
				Log.i("LocalFragment","remove: "+path);
				// Reset for each file, so only the last file's outcome reaches the return value.
				isDelete = false;
				try{
					File file = new File(path);
					// Thanks to short-circuit evaluation, deletePrivateFile runs only when the
					// plain delete fails.
					isDelete = file.delete() || deletePrivateFile(file);
				}
				catch (Exception e){

				}
				// A file still on disk keeps its entry.
				if(!new File(path).exists()){
					deleteFiles.add(pdfFileObject);
				}
			}
			// Removal by object matches entries with PdfFileObject.equals; a child position given
			// twice adds the file twice to deleteFiles, which removeAll handles.
			files.removeAll(deleteFiles);
			folderObject.setFiles(files);
			removeFromClone(deleteFiles);
			if(files.size()==0){
				emptyFolders.add(folderObject);
			}
		}
		// Empty folders are removed last so the group positions stay valid
		data.removeAll(emptyFolders);
		notifyDataSetChanged();
		return isDelete;
	}

	// Context.deleteFile takes a bare name in the app's files directory, so only files there go
	// through it.
	private boolean deletePrivateFile(File file){
		// File.equals compares paths. A file whose parent is null fails the comparison, so
		// deleteFile is never reached for it.
		return context.getFilesDir().equals(file.getParentFile()) && context.deleteFile(file.getName());
	}

	// Deleted files, and folders left empty, leave dataClone too, so clearing a filter does not
	// bring them back.
	private void removeFromClone(List<PdfFileObject> deleted){
		// The loop walks a copy, because dataClone.remove inside a for-each over dataClone itself
		// would throw ConcurrentModificationException.
		for(PdfFolderObject folderObject : new ArrayList<>(dataClone)){
			folderObject.getFiles().removeAll(deleted);
			if(folderObject.getFiles().size()==0){
				dataClone.remove(folderObject);
			}
		}
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {
		if(view==null){
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.list_item_layout,null);
		}
		// Padding is in pixels, 20 above and below each row.
		view.setPadding(0,20,0,20);
		AppCompatTextView txtFileName = view.findViewById(R.id.txt_file_name);
		AppCompatTextView txtFileExtract = view.findViewById(R.id.txt_file_extract);
		ImageView imgIcon = view.findViewById(R.id.img_icon_item);
		final PdfFileObject pdfFileObject = (PdfFileObject) getChild(groupPosition, childPosition);
		String fileName = pdfFileObject.getName();
		String dateCreate = pdfFileObject.getTimeCreation();
		// A name with neither extension sets no icon, so the row keeps whatever icon it had from
		// inflation or from reuse.
		if(fileName.endsWith(".pdf")){
			// getDrawable with a Theme argument exists from API 21; older versions use the
			// one-argument form.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				imgIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.item_pdf_selection,null));
			}
			else {
				imgIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.item_pdf_selection));
			}
		}
		else if (fileName.endsWith(".epub")) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				imgIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.item_epub_selection,null));
			}
			else {
				imgIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.item_epub_selection));
			}
		}

		txtFileName.setText(fileName);
		txtFileExtract.setText(dateCreate);
		CheckBox checkBook = view.findViewById(R.id.check_book);
		if (isAllowCheck){
			checkBook.setVisibility(View.VISIBLE);
			// The old listener is cleared before setChecked, so binding a recycled row does not
			// fire the previous row's listener and change another file's flag.
			checkBook.setOnCheckedChangeListener(null);
			if (pdfFileObject.isCheck()){
				checkBook.setChecked(true);
			}else {
				checkBook.setChecked(false);
			}
			checkBook.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// pdfFileObject is captured per bind, so the flag goes to the file this row
					// currently shows.
					pdfFileObject.setCheck(isChecked);
					listenerCheckBook.onCheckBook(pdfFileObject);
				}
			});
		}
		else {
			// The listener is removed as well, so a hidden box can't report changes.
			checkBook.setVisibility(View.GONE);
			checkBook.setOnCheckedChangeListener(null);
		}

		return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Refresh data
	 */
	public void refesh(){
		notifyDataSetChanged();
	}

	/**
	 * Matches the query as a case-insensitive substring of each file name, using the default
	 * locale for lower-casing. Each folder with matches becomes a new group holding only those
	 * files, and folders without matches are left out. For example, "Rep" becomes "rep" and
	 * matches "q1_report.pdf". An empty query restores every group from dataClone.
	 */
	public void filterData(String query){

		query = query.toLowerCase();
		data.clear();
		if(query.isEmpty()){
			data.addAll(dataClone);
		}else{
			for(PdfFolderObject pdfFolderObject : dataClone){
				List<PdfFileObject> pdfFileObjects = pdfFolderObject.getFiles();
				ArrayList<PdfFileObject> filterList = new ArrayList<>();
				for(PdfFileObject pdfFileObject : pdfFileObjects){
					String fileName = pdfFileObject.getName().toLowerCase();
					if(fileName.contains(query)){
						filterList.add(pdfFileObject);
					}
				}

				if(filterList.size()  > 0){
					PdfFolderObject folderObject = new PdfFolderObject();
					folderObject.setFiles(filterList);
					folderObject.setFolderName(pdfFolderObject.getFolderName());
					data.add(folderObject);

				}

			}
		}
		notifyDataSetChanged();

	}

	/**
	 * The file must lie under a path configured for the "com.telnodex.pdfreader.provider"
	 * FileProvider, or getUriForFile throws IllegalArgumentException.
	 */
	public void share(int groupPos,int childPos){
		// The positions index into data, so they refer to the filtered rows when a filter is
		// active.
		File file = getFileFromPosition(groupPos,childPos);
		Uri uri = FileProvider.getUriForFile(context,"com.telnodex.pdfreader.provider",file);
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
		// The MIME type is application/pdf whatever the file's extension.
		shareIntent.setType("application/pdf");
		// The chooser lets the user pick the receiving app each time.
		context.startActivity(Intent.createChooser(shareIntent, context.getResources().getText(R.string.send_to)));
	}

	/**
	 * Builds the path as folder + "/" + name for the file at these positions in data.
	 */
	private File getFileFromPosition(int groupPos,int childPos){
		PdfFolderObject folder = data.get(groupPos);
		List<PdfFileObject> pdfFileObjects = folder.getFiles();
		PdfFileObject fileObject = pdfFileObjects.get(childPos);
		String path = fileObject.getFolder()+"/"+fileObject.getName();
		return new File(path);
	}

	public void shareMultiple(ArrayList<LocalFragment.ItemPosition> positions){
		ArrayList<Uri> fileUris = new ArrayList<>();
		for(LocalFragment.ItemPosition itemPosition : positions){

			File file = getFileFromPosition(itemPosition.getGroupPos(),itemPosition.getChildPos());
			// A file outside the provider's paths throws here, before any intent is sent.
			Uri uri = FileProvider.getUriForFile(context,"com.telnodex.pdfreader.provider",file);
			fileUris.add(uri);
		}
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
		shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
		shareIntent.setType("application/pdf");
		context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.send_to)));
	}

	/**
	 * Opens a dialog that edits the file's name without its extension and, on confirm, renames the
	 * file on disk, then updates the list entry and the book's database record. groupPos and
	 * childPos are captured when the dialog opens, so data must keep the same rows until it is
	 * confirmed.
	 */
	public void rename(final int groupPos,final int childPos){
		final File file = getFileFromPosition(groupPos,childPos);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LayoutInflater inflater = ((Activity)context).getLayoutInflater();
		View rename_dialog_layout = inflater.inflate(R.layout.rename_dialog_layout,null);
		final EditText editNewName = rename_dialog_layout.findViewById(R.id.edit_new_name);
		builder.setView(rename_dialog_layout);
		final AlertDialog alertDialog = builder.create();
		alertDialog.setTitle(R.string.action_rename);
		final String name = file.getName();
		if(name.endsWith(".pdf")){
			// 4 and 5 are the lengths of ".pdf" and ".epub"; "notes.epub" shows as "notes".
			editNewName.setText(name.substring(0,name.length()-4));
		}
		else if(name.endsWith(".epub")){
			editNewName.setText(name.substring(0,name.length()-5));
		}
		// Selecting the whole text means typing replaces the old name.
		editNewName.setSelection(0,editNewName.getText().toString().length());
		editNewName.requestFocus();
		// The keyboard opens together with the dialog.
		alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,context.getString(R.string.okay), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String path = file.getParent();
				Log.i("LocalFragment","new name: "+editNewName.getText());
				Log.i("LocalFragment","rename: "+path);
				String newPath = "";
				if(name.endsWith(".pdf")){
					// The original extension is added back, so "/docs/a.pdf" with "b" typed
					// becomes "/docs/b.pdf".
					newPath = path+"/"+editNewName.getText()+name.substring(name.length()-4,name.length());
				}
				else if(name.endsWith(".epub")){
					newPath = path+"/"+editNewName.getText()+name.substring(name.length()-5,name.length());
				}
				File newFile = new File(newPath);
				// An existing file is not replaced, and a failed rename leaves the list and the
				// database as they are.
				if((newFile.exists() && !newFile.equals(file)) || !file.renameTo(newFile)){
					new AlertDialog.Builder(context).setTitle(R.string.error).setMessage(R.string.error_rename)
							.setPositiveButton(R.string.okay, null).show();
					return;
				}
				PdfFolderObject folderObject = data.get(groupPos);
				List<PdfFileObject> fileObjects = folderObject.getFiles();
				// The same file object is renamed in place, so the following set calls put back
				// the objects already stored.
				PdfFileObject item = fileObjects.get(childPos);
				if(name.endsWith(".pdf")){
					item.setName(editNewName.getText()+name.substring(name.length()-4,name.length()));
				}
				else if(name.endsWith(".epub")){
					item.setName(editNewName.getText()+name.substring(name.length()-5,name.length()));
				}
				fileObjects.set(childPos,item);
				folderObject.setFiles(fileObjects);
				data.set(groupPos,folderObject);
				notifyDataSetChanged();
				alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

				// The database record is found by the file's code and gets the full new name with
				// its extension.
				DBAIBookProcess dbProcess = new DBAIBookProcess(context);
				String code = fileObjects.get(childPos).getCode();
				dbProcess.updateBook(code,item.getName());
				dialog.dismiss();
			}
		});
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				dialog.dismiss();
			}
		});

		// Disables the OK button and dims it to alpha 0.2 while the field is empty. The buttons
		// exist only after show, which runs before any edit can trigger this.
		editNewName.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence text, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence text, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				String text = editable.toString();
				if(text.length()==0){
					alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
					alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setAlpha(0.2f);
				}
				else{
					alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
					alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setAlpha(1);
				}
			}
		});
		alertDialog.show();

	}

	public void hideSoftKeyboard(View view){
		// The keyboard is hidden for the window the given view is attached to.
		InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	public void showSoftKeyboard(View view) {
		// The keyboard is requested only when the view actually takes focus.
		if (view.requestFocus()) {
			InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}



}
