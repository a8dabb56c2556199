/*
 * Displays one picture file in a fragment. The file travels in the arguments bundle from
 * newInstance, and onCreateView reads it back. It then loads a bitmap through a helper that is
 * given half the display width. Finally it fills the layout with the image, file name, modified
 * date, size on disk and pixel dimensions. The bitmap is kept in a public field and is decoded
 * again only while that field is null.
 */
package com.velleren.cameratrigger;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.Date;

public class MyImageFragment extends Fragment {
	public File ImageFile = null;
    public Bitmap ImageBitmap = null;
	
    public static MyImageFragment newInstance(File file) {
    	MyImageFragment fragment = new MyImageFragment();
        // Kept in the arguments, which a fragment re-created by the system gets back.
        Bundle args = new Bundle();
        args.putSerializable("ImageFile", file);
        fragment.setArguments(args);
        return fragment;
    }
    
	/**
	 * Decodes only when no bitmap is held yet, so a retained fragment whose view is re-created
	 * keeps its bitmap. Without a file, the stock picture icon is shown instead.
	 */
	private void loadFileProperites() {
		if (ImageFile == null || ImageBitmap == null) {
			ImageBitmap = null;
			
			int display_width = UtilGeneralHelper.GetDisplayPixel(AppShared.gContext, AppShared.gDisplay.getWidth());
			if (ImageFile != null) {
				ImageBitmap = UtilGeneralHelper.GetImageForPlayer(ImageFile.getAbsolutePath(), display_width	/ 2);
			} else {
	    		ImageBitmap = BitmapFactory.decodeResource(AppShared.gResources, R.drawable.ic_action_picture);
	    	}
		}
	}
			
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout with the image and its file details.
        View rootView = inflater.inflate(R.layout.fragment_my_image, container, false);
        
        // Any failure here, such as missing arguments or a null file, is printed. The layout is
        // still returned with whatever fields were already filled.
        try {
        	ImageFile = (File) getArguments().getSerializable("ImageFile");
        	loadFileProperites();
        	
            ImageView mImageView = (ImageView)rootView.findViewById(R.id.imageViewImage);
            if (mImageView.getScaleType() != ImageView.ScaleType.FIT_CENTER) {
	            mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            mImageView.setImageBitmap(ImageBitmap);
            
            TextView mTextView = (TextView)rootView.findViewById(R.id.textViewFileName);
            mTextView.setText(ImageFile.getName());
            
            mTextView = (TextView) rootView.findViewById(R.id.textViewLastModified);
            mTextView.setText(AppShared.formatDate.format(new Date(ImageFile.lastModified())));
            
            mTextView = (TextView) rootView.findViewById(R.id.textViewFileSize);
            long file_size = ImageFile.length();
            // Sizes above 516 bytes are shown in kilobytes with one decimal in the default locale:
            // 600 bytes gives 600/1024 ≈ 0.6 KB, while 500 bytes gives 500 B.
            if (file_size > 516) {
            	mTextView.setText(String.format("%1$.1f KB", (double) file_size / 1024));
            } else {
        		mTextView.setText(String.valueOf(file_size + " B"));
        	}
            
            mTextView = (TextView) rootView.findViewById(R.id.textViewImageSize);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Reads only the image header, so no pixel memory is allocated; if decoding fails,
            // outWidth and outHeight are set to -1.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(ImageFile.getAbsolutePath(), options);
	        mTextView.setText(String.valueOf(options.outWidth) + " x " + String.valueOf(options.outHeight));

        } catch (Exception ex) {
        	ex.printStackTrace();
    	}
        return rootView;
    }
}
