package com.prilaria.scanner.smsc.pro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

 /**
  * Shows one image file decoded at full resolution, without sampling.
  */
 public class ImagePreviewFragment extends android.support.v4.app.Fragment{
	ViewGroup rootView=null;
	Context context=null;
	String imagePath="";
	/**
	 * The path is kept in the arguments, so a fragment that the framework recreates shows the same
	 * file. It is read when the view is created. An unreadable path gives a null bitmap and an
	 * empty image view.
	 */
	public ImagePreviewFragment(){
	}
	ImagePreviewFragment(String path){
    imagePath=path;			
    Bundle args=new Bundle();
    args.putString("imagePath",path);
    setArguments(args);
	}
	
	private void showImage() {
		Bitmap bm=BitmapFactory.decodeFile(imagePath);
	    ImageView imageView=(ImageView)rootView.findViewById(R.id.actualimage);
	    imageView.setImageBitmap(bm);
		
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView=(ViewGroup)inflater.inflate(R.layout.activity_image_preview,null);
		context=rootView.getContext();
		imagePath=getArguments().getString("imagePath");
		showImage();
		return rootView;
	}

}
