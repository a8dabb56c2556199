/*
 * Supplies the file browser list. FileInfo wraps one file with its selection flag and the
 * thumbnail view built for it. FileExplorerListAdapter binds a list of FileInfo entries into
 * RecyclerView rows, interleaving native ad rows when AppShared.ShowAdView is set. Binding asks
 * each FileInfo to build a fresh MyImageView2 at the shared ImageWidth x ImageHeight size, then
 * fills the name, date or folder counts, size, and share and delete buttons. Clicks go to one
 * AdapterItemEvents listener; FileInfo and the adapter are inner classes, so they are created
 * through an outer instance such as the one from getInstance.
 */
package com.velleren.cameratrigger.classes;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.velleren.cameratrigger.AppShared;
import com.velleren.cameratrigger.R;
import com.velleren.cameratrigger.UtilGeneralHelper;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * Holds the shared file lists and row sizes used by the file list adapter.
 * getInstance creates the single instance on its first call.
 */
public class MyListAdapters {

	private static MyListAdapters mMyListAdapters;

	public static MyListAdapters getInstance() {
		if (mMyListAdapters == null) {
			mMyListAdapters = new MyListAdapters();
		}
		return mMyListAdapters;
	}

	public int ThumbSize = UtilGeneralHelper.GetDisplayPixel(AppShared.gContext, 64);
	public int IconSize = UtilGeneralHelper.GetDisplayPixel(AppShared.gContext, 64);
	public static ArrayList<FileInfo> FileInfoArrayList = new ArrayList<FileInfo>();
	public static ArrayList<FileInfo> ImagesArrayList = new ArrayList<FileInfo>();
	/**
	 * These are static, so they are computed once when the class loads, from AppShared.gContext,
	 * which must be set by then. The adapter sizes every row's image container from these two
	 * values.
	 */
	public static int ImageWidth = UtilGeneralHelper.GetDisplayPixel(AppShared.gContext, 104);
	public static int ImageHeight = UtilGeneralHelper.GetDisplayPixel(AppShared.gContext, 80);
	public static File FileInfoListRootFile = null;
	
	/**
	 * One list entry. Ad slots are FileInfo objects too, made from an empty path with useIcon set,
	 * and the adapter tells them apart only by their position.
	 */
	public class FileInfo implements Serializable {

		private File mFile = null;
		private boolean mSelected = false;
		private MyImageView2 mMyImageView = null;
		private int mImageWidth = 0;
		private int mImageHeight = 0;
		private boolean mUseIcon = false;
		
		/**
		 * useIcon asks the image view to show a type icon instead of a loaded thumbnail;
		 * SetImageProperties forces it on for directories.
		 */
		public FileInfo(File file, boolean useIcon) {
			mFile = file;
			mSelected = false;
			mUseIcon = useIcon; 
		}

		public FileInfo(String filename, boolean useIcon) {
			mFile = new File(filename);
			mSelected = false;
			mUseIcon = useIcon;
		}
		
		public File GetFile() {
			return mFile;
		}

		/**
		 * Returns an empty string when no file is held.
		 */
		public String Path() {
			return (mFile == null ? "" : mFile.getAbsolutePath());
		}
		
		public boolean IsSelected() {
			return mSelected;
		}

		public void Selected(boolean selected) {
			mSelected = selected;
		}

		/**
		 * Each call builds a new MyImageView2 at the given size, replacing any earlier one, and
		 * passes -1 as the icon so the view picks one from the extension. If construction throws,
		 * the previous view stays in place.
		 */
		public void SetImageProperties(int width, int height) {
			mImageWidth = width;
			mImageHeight = height;
			try {
				if (mFile.isDirectory()) {
					mUseIcon = true;
				}
				if (mMyImageView == null) {
				}
				mMyImageView = new MyImageView2(AppShared.gContext, mFile, mUseIcon, -1, width, height);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		/**
		 * The given view is kept only while it has no parent. With a parent, SetImageProperties
		 * replaces it with a new view sized to that parent's current width and height, which are 0
		 * before layout.
		 */
		public void SetMyImageView(MyImageView2 iv) {
			mMyImageView = iv;
			View parent = (View)iv.getParent(); 
			if (parent != null) {
				SetImageProperties(parent.getWidth(), parent.getHeight());
			}
		}

		public MyImageView2 GetMyImageView() {
			return mMyImageView;
		}
		
		public int ImageWidth() {
			return mImageWidth;
		}

		public int ImageHeight() {
			return mImageHeight;
		}
	}

	/**
	 * Row callbacks. ItemViewClicked fires from both the thumbnail and the rest of the row,
	 * ItemShareClicked only for regular files, and ItemDeleteClicked only for entries that still
	 * exist.
	 */
	public interface AdapterItemEvents {
		public void ItemViewClicked(FileInfo fileInfo);
		public void ItemDeleteClicked(FileInfo fileInfo);
		public void ItemShareClicked(FileInfo fileInfo);
	}
	
    public static void AddNewFileInfo(File file, boolean useIcon) {
    }
    
    public class FileExplorerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    	private ArrayList<FileInfo> mList;
    	private Context mContext;
    	private AdapterItemEvents mItemEvents;
    	
    	private static final int VIEW_TYPE_ITEM = 0;
    	private static final int VIEW_TYPE_AD = 1;
    	
    	/**
    	 * Adds ad entries into the caller's list itself, so that list object keeps them, and a
    	 * second adapter over it adds more. A list of up to 8 files gets one ad at the end; a
    	 * longer one gets ads inserted at index 8, 16 and so on. The loop rereads the size as the
    	 * list grows: with 20 files, ads go in at 8 (size 21) and 16 (size 22), and the loop ends
    	 * before 24. getItemViewType must pick out these same positions.
    	 */
    	public FileExplorerListAdapter(Context context, ArrayList fileInfoList) {
    		if (AppShared.ShowAdView) {
    			int count = fileInfoList.size();
    			Log.i("DBG", "File size (before): " + String.valueOf(count));
    			
    			// Short lists get one ad entry at the end, longer ones one at every 8th position
    			if (count <= 8) {
    				fileInfoList.add(new FileInfo("", true));
    			} else {
	    			for (int i = 1; i < fileInfoList.size(); i++) {
	    				if (i % 8 == 0) {
	    					fileInfoList.add(i, new FileInfo("", true));
	    				}
	    			}
    			}
    			Log.i("DBG", "File list size (after): " + fileInfoList.size());
    		}
    		
    		mList = fileInfoList;
    		mContext = context;
    	}

    	/**
    	 * One listener per adapter; while it is null, row clicks do nothing.
    	 */
    	public void SetItemEvents(AdapterItemEvents itemEvents) {
    		mItemEvents = itemEvents;
    	}
    	
    	@Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			// If inflation throws, the error is printed and null is returned.
			RecyclerView.ViewHolder viewHolder = null;
            try {
	            switch(viewType) {
	                case VIEW_TYPE_ITEM:
	                    View itemView = LayoutInflater.from(mContext).inflate(R.layout.cardview_fileinfo_list_item, viewGroup, false);
	                    viewHolder = new ViewHolderItem(itemView);
	                    break;
	                case VIEW_TYPE_AD:
	                	View adView = LayoutInflater.from(mContext).inflate(R.layout.cardview_adview_native, viewGroup, false);
	                	viewHolder = new ViewHolderAdView(adView);
	                    break;
	                default:
	                    itemView = LayoutInflater.from(mContext).inflate(R.layout.cardview_fileinfo_list_item, viewGroup, false);
	                    viewHolder = new ViewHolderItem(itemView);
	                    break;
	            }
            } catch (Exception ex) {
        		ex.printStackTrace();
            }
            return viewHolder;
        }

    	@Override
    	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    		try {
	    		// The type is recomputed from the position, so it matches the holder that
	    		// onCreateViewHolder made for that position.
	    		int viewType = getItemViewType(position);
	            if (viewType == VIEW_TYPE_AD) {
	                ViewHolderAdView viewHolderAd = (ViewHolderAdView)holder;
	                NativeExpressAdView adView = viewHolderAd.adView;
	                
	                // Add the AdView to the view hierarchy.
	                ViewGroup holderLayout = (ViewGroup)viewHolderAd.itemView;
	                // A view can have only one parent, so the ad view is detached from wherever it
	                // sits before it is added again.
	                holderLayout.removeAllViews();
	                if (adView.getParent() != null) {
	                    ((ViewGroup) adView.getParent()).removeView(adView);
	                }
	                holderLayout.addView(adView);
	
	                float scale = mContext.getResources().getDisplayMetrics().density;
	                
	                // Start loading the ad in the background.
	                AdRequest adRequest = new AdRequest.Builder()
	                		.build();
	                // Every bind sends a new ad request, including when a recycled holder is bound
	                // again.
	                adView.loadAd(adRequest);
	            } else {
	            	ViewHolderItem viewHolderItem = (ViewHolderItem) holder; 
	            	final FileInfo fileInfo = mList.get(position);
	            	MyImageView2 myImageView  = null; 
	            	
		            if (viewHolderItem.ImageContainer != null) {
		                if (viewHolderItem.ImageContainer.getChildCount() > 0) {
		                	viewHolderItem.ImageContainer.removeAllViews();
		                }
		                int width = ImageWidth;
		                int height = ImageHeight;
		    	        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		    	        viewHolderItem.ImageContainer.setLayoutParams(params);
		    	        // A fresh image view is built for the entry on each bind, so the container
		    	        // is emptied first and the new view has no parent yet when it is added.
		    	        fileInfo.SetImageProperties(width, height);
		    	        
		    	        myImageView = fileInfo.GetMyImageView();
		    	        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		    	        myImageView.setLayoutParams(params);
		    	        // These scale types override the ones the image view chose for itself:
		    	        // folders fit inside the box, and files stretch to fill it.
		    	        if (fileInfo.GetFile().isDirectory()) {
		    	        	myImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		    	        } else {
		    	        	myImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		    	        }
		    	                    				
		    			myImageView.setOnClickListener(new View.OnClickListener() {
		    				@Override
		                    public void onClick(View v) {
		    					if (mItemEvents != null) {
		    						mItemEvents.ItemViewClicked(fileInfo);
		    					}
		                    }
		                });
	    				viewHolderItem.ImageContainer.addView(fileInfo.GetMyImageView());
		            }

		            // The image consumes its own clicks, so the rest of the row fires the same event.
		            viewHolderItem.itemView.setOnClickListener(new View.OnClickListener() {
		                public void onClick(View v) {
		                    if (mItemEvents != null) {
		                        mItemEvents.ItemViewClicked(fileInfo);
		                    }
		                }
		            });
	
		            if (viewHolderItem.FileName != null) {
		            	if (fileInfo.GetFile().isFile()) {
		            		viewHolderItem.FileName.setText(fileInfo.GetFile().getName());
		            	} else {
		            		viewHolderItem.FileName.setText(fileInfo.GetFile().getName());
		            	}
		            }
		            
		            if (viewHolderItem.DateTime != null) {
		            	if (fileInfo.GetFile().isFile()) {
			        		Date dt = new Date(fileInfo.GetFile().lastModified());
			        		viewHolderItem.DateTime.setText(AppShared.formatDate.format(dt));
			        	} else {
			            	// Folder rows show counts of subfolders and other entries. A folder
			            	// that cannot be listed counts as empty.
			            	int countDirectory = 0, countFiles = 0;
							File[] files = fileInfo.GetFile().listFiles();
							if (files == null) files = new File[0];
							for (File f : files) {
								if (f.isDirectory()) {
									countDirectory++;
								} else {
									countFiles++;
								}
							}
			        		viewHolderItem.DateTime.setText(
			        				String.valueOf(countDirectory) + " folders, " + 
			        				String.valueOf(countFiles) + " files");
			        	}
		            	// The size text is set only inside this block, so a row without a DateTime
		            	// view gets no size either.
		            	if (viewHolderItem.FileCount != null) {
		            		viewHolderItem.FileCount.setText(GetChildrenCountOrSizeString(fileInfo.GetFile()));
		            	}
		            }
	
		            if (viewHolderItem.ShareButton != null) {
		    			// Share appears only for regular files, delete for folders too. The click
		    			// handlers check again, because the entry may be gone by the time of the click.
		    			if (fileInfo.GetFile().isFile()) {
		    				viewHolderItem.ShareButton.setVisibility(View.VISIBLE);
							viewHolderItem.ShareButton.setTag(fileInfo);
							viewHolderItem.ShareButton.setOnClickListener(new View.OnClickListener() {
			                    public void onClick(View v) {
			                    	if (mItemEvents != null && fileInfo.GetFile().isFile()) {
			                    		mItemEvents.ItemShareClicked(fileInfo);
			                    	}
			                    }
			                });
		    			} else {
		    				viewHolderItem.ShareButton.setVisibility(View.GONE);
		    			}
		            }
		            
		            if (viewHolderItem.DeleteButton != null) {
		    			if (fileInfo.GetFile().exists()) {
		    				viewHolderItem.DeleteButton.setVisibility(View.VISIBLE);
		    				viewHolderItem.DeleteButton.setTag(fileInfo);
		    				viewHolderItem.DeleteButton.setOnClickListener(new View.OnClickListener() {
		    					public void onClick(View v) {
		    						if (mItemEvents != null && fileInfo.GetFile().exists()) {
		    							mItemEvents.ItemDeleteClicked(fileInfo);
		    						}
		    					}
		    				});
		    			} else {
		    				viewHolderItem.DeleteButton.setVisibility(View.GONE);
		    			}
		            }
	            }
    		} catch (Exception ex) {
				ex.printStackTrace();
	    	}
        }
    	
        /**
         * Gives the size of a regular file as text, and an empty string for a directory: 2048
         * bytes gives 2048/1024 = 2.0 KB, and 300 bytes gives 300 B. Errors are printed and also
         * give an empty string.
         */
        public String GetChildrenCountOrSizeString(File dir) {
			String outString = "";
			try {
				if (!dir.isDirectory()) {
					long file_size = dir.length();
					if (file_size > 516) {
						outString = String.format("%1$.1f KB", (double) file_size / 1024);
					} else {
		        		outString = String.valueOf(file_size) + " B";
		        	}
				}
			} catch (Exception ex) {
	    		ex.printStackTrace();
	    	}
			
			return outString;
	    }
        
        @Override
    	public int getItemCount() {
        	// Counts the ad entries too, since they were inserted into mList.
        	return mList.size();
        }

    	@Override
        public int getItemViewType(int position) {
	        // With ads on, a list of up to 8 entries has its ad last; otherwise each position 8,
	        // 16, and so on is an ad, matching the constructor's inserts. For example, 8 files get
	        // an ad appended at index 8, and since the size is then 9, the second test marks that
	        // entry.
	        return ((AppShared.ShowAdView && ((mList.size() <= 8 && position == mList.size() - 1) || (position % 8 == 0 && position > 0))) ? VIEW_TYPE_AD : VIEW_TYPE_ITEM);
        }

    	public class ViewHolderItem extends RecyclerView.ViewHolder {
            public LinearLayout ImageContainer;
            public TextView FileName;
            public TextView DateTime;
            public TextView FileCount;
            public ImageButton ShareButton;
            public ImageButton DeleteButton;

            /**
             * Any of these views may be missing from the layout; onBindViewHolder checks each one
             * for null before using it.
             */
            public ViewHolderItem(View itemView) {
                super(itemView);
                this.ImageContainer = (LinearLayout) itemView.findViewById(R.id.layoutImageContainer);
                this.FileName = (TextView) itemView.findViewById(R.id.textViewFileName);
                this.DateTime = (TextView) itemView.findViewById(R.id.textViewFileDate);
                this.FileCount = (TextView) itemView.findViewById(R.id.textViewFileCount);
                this.ShareButton = (ImageButton) itemView.findViewById(R.id.imageButtonFileShare);
                this.DeleteButton = (ImageButton) itemView.findViewById(R.id.imageButtonFileDelete);
            }
        }
    	
        public class ViewHolderAdView extends RecyclerView.ViewHolder {
            public NativeExpressAdView adView;
            public ViewHolderAdView(View view) {
                super(view);
                adView = (NativeExpressAdView) view.findViewById(R.id.adView);
            }
        }
		
    }
}
