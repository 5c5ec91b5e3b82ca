/*
 * Lists the document folders found under DocumentStore.rootPath, newest first, and opens the
 * chosen one by replacing content_frame2 with a new DocumentPreviewFragment. loadDocuments refills
 * both the shared DocumentStore.instance.docNames and the adapter's list from disk, applying
 * searchQuery when it is set, and selectFirstDocument then clicks row 0. The floating button picks
 * an unused "New Document NN" name, makes it the current document and starts camera capture for a
 * result, and the return reloads the list. The search menu is built only while documents exist and
 * optionsMenuEnabled is true.
 */
package com.prilaria.scanner.smsc.pro;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;

public class DocInboxFragment extends android.support.v4.app.Fragment{
	ViewGroup rootView=null;
	Context context=null;
	/**
	 * The adapter holds this same list object (see init_views), so loadDocuments clears and
	 * refills it in place rather than assigning a new list.
	 */
	ArrayList<DocEntry> documents=null;
	DocListAdapter adapter=null;
	ListView listView=null;
	final int requestCodeNewDocument=1;
	ArrayList<DocEntry> sortedDocs=null;
	ArrayList<DocEntry> pendingDocs=null;
	/**
	 * Null means no filter; otherwise loadDocuments keeps only folder names containing the trimmed
	 * query, ignoring case.
	 */
	String searchQuery=null;
	/**
	 * Row dates use a 12-hour clock with an AM/PM marker.
	 */
	SimpleDateFormat dateFormat=new SimpleDateFormat("dd MMM yyyy hh:mm a"); 
	/**
	 * Toggled by disableOptionsMenu and enableOptionsMenu, which both force the menu to be
	 * rebuilt.
	 */
	boolean optionsMenuEnabled=true;
	
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		// rootView and context must be set before init_views, which looks up views in rootView and
		// builds the adapter from context.
		rootView=(ViewGroup)inflater.inflate(R.layout.doc_box_tab,null);
		context=rootView.getContext();
		init_views();
		return rootView;
	}
	@Override
	public void onActivityResult(int requestCode,int resultCode,Intent data){
		Log.e("","on activity result of fragment docinbox called");
		// requestCodeNewDocument is the request code the new-document button passes. Returning from
		// capture, with any result code, reloads the list and opens the newest document.
		if(requestCode==requestCodeNewDocument)
		selectFirstDocument();
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
    {
		// The two ifs nest, so the menu is inflated only when enabled and at least one document is
		// loaded; loadDocuments calls invalidateOptionsMenu so this reruns whenever the count
		// changes.
		if(optionsMenuEnabled==true)
    	if(documents!=null && documents.size()>0){
    	getActivity().getMenuInflater().inflate(R.menu.menu_main_tab, menu);

    	SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
    	SearchView searchView = (SearchView) menu.findItem(R.id.action_search_sub).getActionView();
    	if (null != searchView) 
    	{
    	    searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
    	    searchView.setIconifiedByDefault(true);
    	}
    	SearchView.OnQueryTextListener queryTextListener=new SearchView.OnQueryTextListener() {
           
			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				Log.e("","SEARCH:"+query);
				// Submitting sets the filter, reloads and opens the first match, and hides the
				// new-document button while a filter is active.
				searchQuery=query;
				selectFirstDocument();
				adapter.notifyDataSetChanged();
				rootView.findViewById(R.id.fabBtn).setVisibility(View.GONE);
				return true;
			}
        };
        SearchView.OnCloseListener closeListener=new SearchView.OnCloseListener() {
 		       @Override
               public boolean onClose() {
 		    	  // Closing clears the filter and reloads the full list; returning false keeps the
 		    	  // SearchView's own close handling.
 		    	  searchQuery=null;
 		    	 selectFirstDocument();
 		    	rootView.findViewById(R.id.fabBtn).setVisibility(View.VISIBLE);
                return false;
               }
            };
            searchView.setOnQueryTextListener(queryTextListener);
            searchView.setOnCloseListener(closeListener);
    	}
           super.onCreateOptionsMenu(menu, inflater);	
    }
	/**
	 * Works only when loadDocuments returns true, which needs at least one listed document.
	 */
	public void refreshList(boolean switchToFirst){
		if(loadDocuments()){
    		adapter.notifyDataSetChanged();
    		// The simulated click on row 0 runs the item click listener, so the preview switches
    		// to the first document.
    		if(switchToFirst){
    			listView.performItemClick(listView.getAdapter().getView(0, null,null),0,listView.getItemIdAtPosition(3));
    		}		    
    	}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		 // Items other than home are matched by their title text, so renaming a title in the menu
		 // resource stops its action from running.
		 switch (item.getItemId()) {
		    case android.R.id.home: //used to open or close the drawer layout
		    	return super.onOptionsItemSelected(item);
		    default:
				if(item.getTitle().toString().equals("Remove Ad")){
				MainActivity.removeAdHandler.iapCall();
				}
				if(item.getTitle().toString().equals("Buy pro")){
					Intent buy_pro=new  Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.example.paidapp"));
					// NO_HISTORY keeps the store activity out of the back stack once the user
					// leaves it.
					buy_pro.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |  Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					startActivity(buy_pro);
				}
				if(item.getTitle().toString().equals("Rate us")){
					Intent rate=new  Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.example.freeapp"));
					rate.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |  Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					// The catch covers devices with no app that handles market: links.
					try {
						startActivity(rate);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
				if(item.getTitle().toString().equals("Settings"))
				{ Intent intent=new Intent(context,SettingsActivity.class);
					startActivity(intent);
				}
				
		    }
		
			// Every branch, matched or not, ends by returning the superclass result.
			return super.onOptionsItemSelected(item);
	   }
	public void init_views(){
		searchQuery=null;
		listView=(ListView)rootView.findViewById(R.id.listView1);
		adapter=new DocListAdapter(context);
		// The adapter receives this list object itself, not a copy.
		documents=new ArrayList<DocEntry>();
		
		adapter.setItems(documents);
			
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The clicked row's folder name becomes the shared current document before the
				// preview fragment is created.
				DocumentStore.getInstance(context).currentDocName=adapter.items.get(position).name;
				
				
				getActivity().getSupportFragmentManager().beginTransaction().
            	replace(R.id.content_frame2, new DocumentPreviewFragment()).
            	commit();
				
			}
		});
		selectFirstDocument();	
		
		rootView.findViewById(R.id.fabBtn).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {	
				// Counts up from 00 until the name is not among all folder names, unfiltered by
				// search; with 00 and 01 taken the result is "New Document 02", and past 99 the
				// number grows to three digits.
				String docName="New Document 00";
				int docNumber=0;
				while(DocumentStore.instance.docNames.contains(docName)){
					docNumber++;
					docName="New Document "+String.format("%02d", docNumber);
				}
				DocumentStore.instance.currentDocName=docName;
				// Makes the first Original page saved for the new document take a fresh timestamp
				// id.
				DocumentStore.instance.reusePageId=false;
				Intent intent = new Intent(getActivity(), AndroidCamera.class);
				// The result comes back to onActivityResult under requestCodeNewDocument.
				startActivityForResult(intent,requestCodeNewDocument);
			}
		});
	}
	public void selectFirstDocument(){
		// Acts only when loadDocuments reports something to show, then clicks row 0 to open its
		// preview and marks that row checked.
		if(loadDocuments()){
			adapter.notifyDataSetChanged();
			listView.performItemClick(listView.getAdapter().getView(0, null,null),0,listView.getItemIdAtPosition(0));
		    listView.setItemChecked(0, true);
		}
	}
	public boolean loadDocuments(){
		boolean showDoc=false;
		// The name list is rebuilt on every load. This line and the rootPath read below use
		// DocumentStore state before the getInstance call, so getInstance must already have run.
		DocumentStore.instance.docNames=new ArrayList<String>();
		documents.clear();
		File rootFolder=new File(DocumentStore.rootPath+"/");
	    // listFiles gives null when the folder is missing or unreadable, which leaves the list
	    // empty.
	    File[] folders= rootFolder.listFiles();
		DocumentStore.getInstance(context);
		if(folders!=null){
			for(int i=0;i<folders.length;i++){
				// Only subfolders count as documents; plain files are skipped.
				if(folders[i].isDirectory()){
				DocEntry dc=new DocEntry(folders[i]);
				dc.name=folders[i].getName();
				DocumentStore.instance.docNames.add(dc.name);
				if(searchQuery==null)
				documents.add(dc);
				else{
					if(dc.name.toLowerCase().contains(searchQuery.trim().toLowerCase()))
					documents.add(dc);	
				}
				}			 
			}
			// DocEntry orders by lastModified, so the reversed order puts the newest first:
			// folders stamped 100 and 200 list as 200, then 100.
			Collections.sort(documents,Collections.reverseOrder());
		}
		
		// Without a filter an empty result hides the list and preview frame and shows no_items;
		// with a filter the views stay as they are and only the match count decides the return
		// value.
		if(searchQuery==null){
		if(documents.size()==0){
			listView.setVisibility(View.GONE);
			rootView.findViewById(R.id.no_items).setVisibility(View.VISIBLE);
			getActivity().findViewById(R.id.content_frame2).setVisibility(View.GONE);
			getActivity().invalidateOptionsMenu();
		}else{
			listView.setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.no_items).setVisibility(View.GONE);
			getActivity().findViewById(R.id.content_frame2).setVisibility(View.VISIBLE);
			showDoc=true;
			getActivity().invalidateOptionsMenu();
		}
		}else showDoc=documents.size()>0;
		adapter.notifyDataSetChanged();
		return showDoc;
	}
	/**
	 * Orders documents by the folder's modification time, read once when the entry is built.
	 * compareTo casts its argument, so comparing with anything other than a DocEntry throws
	 * ClassCastException.
	 */
	class DocEntry implements Comparable{

	    public DocEntry(File f){
	      this.file=f;   
	      this.lastModified=f.lastModified();
	    }
	    public File file=null;
	    String name;
	    public long lastModified;
	    @Override
	    public int compareTo(Object another) {
	    	long otherLastModified=((DocEntry) another).lastModified;
	        // Three-way comparison avoids subtracting two longs and narrowing the difference to
	        // int, which could overflow.
	        if (lastModified < otherLastModified) {
	            return -1;
	        } else if (lastModified == otherLastModified) {
	            return 0;
	        } else {
	            return 1;
	        }
	    }

	}
	/**
	 * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
	 */
	class ViewHolder {
	    TextView  nameView;
	    TextView pagesView;
	    TextView dateView;
	    ImageView  thumbnailView;
	    
	}
	/**
	 * Renders rows straight from the shared items list. getItem and getItemId return null and 0,
	 * so callers read items directly, as the click listener does.
	 */
	class DocListAdapter extends BaseAdapter{

		LayoutInflater inflater=null;
	    Context context=null;
		ArrayList<DocEntry> items=null;
		DocListAdapter(Context context){
		inflater = LayoutInflater.from(context);
		this.context=context;
		}

		public void setItems(ArrayList<DocEntry> items){
		this.items=items;
		}
		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Only newly inflated rows build a holder; recycled rows reuse the one in their tag.
			if (convertView == null) {
			    convertView =inflater.inflate(R.layout.inboxrow, null);
			    holder = new ViewHolder();
			    holder.nameView = (TextView)convertView.findViewById(R.id.docname);
			    holder.dateView=(TextView)convertView.findViewById(R.id.date);
				holder.pagesView=(TextView)convertView.findViewById(R.id.no_of_pages);
				holder.thumbnailView = (ImageView)convertView.findViewById(R.id.docimg);
			    convertView.setTag(holder);
			} else {
			    holder = (ViewHolder)convertView.getTag();
			}
			holder.nameView.setText(items.get(position).name);
			holder.dateView.setText(dateFormat.format(new Date(items.get(position).lastModified))); 
			String path=items.get(position).file.getAbsolutePath()+"/Thumbnail/";
			File f=new File(path);
			// A missing Thumbnail folder gives null here; reading its length then throws, and the
			// catch leaves the page count text as it was.
			File[] fileList= f.listFiles();
			try{
			// One file reads "1 Page", three read "3 Pages".
			if(fileList.length==1){
			holder.pagesView.setText(String.format("%d Page",fileList.length));
			}else{
			holder.pagesView.setText(String.format("%d Pages",fileList.length));	
			}
			}catch(Exception e){
				e.printStackTrace();
			}
			
			try{
			// Takes the number between the last '_' and last '.' of the first and last listed
			// names and shows the smaller one: Page_500.jpg first and Page_300.jpg last gives 500
			// >= 300, so Page_300.jpg is shown.
			File file1 = fileList[0];  
		    String name1 = file1.getName();  
		    int lastDot1 = name1.lastIndexOf('.');
		    int lastUnderscore1=name1.lastIndexOf('_');
		    Long number1= Long.parseLong(name1.substring(lastUnderscore1 + 1, lastDot1)); 


		    // Get the file name one more time.
		    File file2 = fileList[fileList.length - 1];  
		    String name2 = file2.getName();  
		    int lastDot2 = name2.lastIndexOf('.');
		    int lastUnderscore2=name2.lastIndexOf('_');
		    Long number2 = Long.parseLong(name2.substring(lastUnderscore2 + 1, lastDot2));
		    File firstPageFile=file1;
		    if(number1>=number2)
		    {
		    	firstPageFile=file2;
		    }
			
			holder.thumbnailView.setImageBitmap(BitmapFactory.decodeFile(firstPageFile.getAbsolutePath()));
			}catch(Exception e){
			e.printStackTrace();	
			}
			return convertView;
		}

	}
	public void setupActionBar()
    {
		// Requires an AppCompatActivity host, otherwise the cast throws. Sets a plain "Documents"
		// title with no home button or custom view.
		android.support.v7.app.AppCompatActivity activity=(android.support.v7.app.AppCompatActivity)getActivity();
        android.support.v7.app.ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setCustomView(null);
        actionBar.setTitle("Documents");
    	}
	public void disableOptionsMenu(){
		optionsMenuEnabled=false;
	 // Forces onCreateOptionsMenu to run again so the flag takes effect.
	 getActivity().invalidateOptionsMenu();
	}
	public void enableOptionsMenu(){
		optionsMenuEnabled=true;
	getActivity().invalidateOptionsMenu();
	}
@Override
public void onResume()
{
 // The action bar is set up and shown again each time this fragment returns to the foreground.
 this.setupActionBar();
 android.support.v7.app.AppCompatActivity activity=(android.support.v7.app.AppCompatActivity)getActivity();
 android.support.v7.app.ActionBar action_bar = activity.getSupportActionBar();
 if (!action_bar.isShowing()) //show the action bar if it is hidden
 {
	 action_bar.show(); 
 }
 super.onResume();
}
}
