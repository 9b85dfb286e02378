/*
 * Lists files in a flat, searchable list with a file-type icon and a creation time on each row.
 * data holds the rows shown and dataClone the full set. filterData rebuilds data from dataClone
 * and stores a highlighted HTML name on each match, which getView renders. getCount and getView
 * read data instead of the ArrayAdapter's own storage, and add appends to all three lists.
 */
package com.telnodex.pdfreader.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnodex.pdfreader.R;
import com.telnodex.pdfreader.model.PdfFileObject;

import java.util.ArrayList;

public class FileAdapter extends ArrayAdapter<PdfFileObject> {
	private ArrayList<PdfFileObject> data;
	private ArrayList<PdfFileObject> dataClone;
	private Context context;

	public FileAdapter(Context context, ArrayList<PdfFileObject> data) {
		// Resource 0 is passed on because getView inflates its own layout.
		this(context,0,data);
	}

	public FileAdapter(@NonNull Context context, int resource) {
		super(context, resource);
	}

	/**
	 * ArrayAdapter keeps the caller's list, while data and dataClone are separate lists holding
	 * the same file objects.
	 */
	public FileAdapter(@NonNull Context context, int resource, @NonNull ArrayList<PdfFileObject> data) {
		super(context, resource, data);
		this.context = context;
		this.data = new ArrayList<PdfFileObject>();
		this.data.addAll(data);
		this.dataClone = new ArrayList<PdfFileObject>();
		this.dataClone.addAll(data);
	}

	@Override
	public void add(@Nullable PdfFileObject object) {
		// Added to dataClone too, so the file stays after a filter.
		data.add(object);
		dataClone.add(object);
		super.add(object);
	}

	/**
	 * Returns the live list of rows currently shown, which is filtered while a query is active.
	 */
	public ArrayList<PdfFileObject> getData() {
		return data;
	}

	@NonNull
	@Override
	public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
		// A new view is inflated on every call and convertView is not used.
		View view = View.inflate(context, R.layout.list_item_layout,null);
		view.setPadding(0,20,0,20);
		if(data!=null){
			PdfFileObject pdfFileObject = data.get(position);
			AppCompatTextView txtFileName = view.findViewById(R.id.txt_file_name);
			AppCompatTextView txtFileExtract = view.findViewById(R.id.txt_file_extract);
			ImageView imgIcon = view.findViewById(R.id.img_icon_item);
			// html is set only by filterData; when present, the name is shown as styled text with
			// the match highlighted.
			if(pdfFileObject.getHtml()!=null){
				txtFileName.setText(Html.fromHtml(pdfFileObject.getHtml()), TextView.BufferType.SPANNABLE);
			}
			else {
				txtFileName.setText(pdfFileObject.getName());
			}
			txtFileExtract.setText(pdfFileObject.getTimeCreation());
			// Any name not ending in .pdf gets the EPUB icon.
			if(pdfFileObject.getName().endsWith(".pdf")){
				imgIcon.setImageResource(R.mipmap.ic_pdf);
			}
			else {
				imgIcon.setImageResource(R.mipmap.ic_epub);
			}
			return view;
		}
		else {
			return view;
		}
	}

	/**
	 * Filters the list by file name and highlights the match
	 */
	public void filterData(String query){
		query = query.toLowerCase();
		data.clear();
		if(query.isEmpty()){
			// The highlight of the last query is cleared, so names show plain again.
			for(PdfFileObject pdfFileObject : dataClone){
				pdfFileObject.setHtml(null);
			}
			data.addAll(dataClone);
		}else{
			for(PdfFileObject pdfFileObject : dataClone){
				String fileName = pdfFileObject.getName().toLowerCase();
				if(fileName.contains(query)){
					// The lowercase query is wrapped in a red font tag, so "annual report.pdf"
					// with "rep" becomes "annual <font color='red'>rep</font>ort.pdf".
					String html = pdfFileObject.getName().replace(query,"<font color='red'>"+query+"</font>");
					pdfFileObject.setHtml(html);
					data.add(pdfFileObject);
				}
			}
			Log.i("SEARCH","filterData: "+data.size());
			Log.i("SEARCH","filterData: "+query);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// The count comes from data, so the filtered list decides how many rows appear.
		return data.size();
	}
}
