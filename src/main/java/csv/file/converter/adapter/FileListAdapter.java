/*
 * Shows CSV file paths as cards in a RecyclerView, each with its name, full path and size. Tapping
 * a card hides it for 50 ms, then starts CsvConversionsActivity with the path in the CSV_FILE
 * extra. One invisible row follows the real ones, and setFiles swaps in a new list.
 */
package csv.file.converter.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import csv.file.converter.CsvConversionsActivity;
import csv.file.converter.R;
import csv.file.converter.utility.FileUtility;

import java.util.ArrayList;

/*
 * Adapter for the RecyclerView listing the CSV files.
 * */
	
public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.ViewHolder>
{
	/*
	* Recyclerview object
	* */
	RecyclerView rv = null;
	
	/*
	 * List to hold the file paths.
	 * */
	Context 		context = null;
	/**
	 * Holds full file paths, read by position; setFiles replaces this reference.
	 */
	ArrayList<String> 	files	= null;
	
	public FileListAdapter(Context context, ArrayList<String> files)
	{
		this.files		= files;
		this.context 	= context;
	}
	
	@Override
	public void onAttachedToRecyclerView(RecyclerView rv)
	{
		super.onAttachedToRecyclerView(rv);
		
		this.rv = rv;
	}

	/*
	 * Utility function for preparing the layout for a file item
	 * */
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
	{
		/*
		 * Utility object for inflating layout files from xml resource file.
		 * */
		View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_file_list, viewGroup, false);

		return new ViewHolder(view);
	}
	
	/*
	 * Class for preparing the View for a file item. Its elements are assigned values.
	 * */
	public static class ViewHolder extends RecyclerView.ViewHolder
	{
		/*
		 * Elements that are present in a file item layout.
		 * */
		CardView 	cv 			= null;
		ImageView 	file_image 	= null;
		TextView 	file_name 	= null;
		TextView	file_path 	= null;
		TextView	file_size 	= null;

		/*
		 * View to be bound to the layout for a file item.
		 * */
		ViewHolder(View itemView)
		{
			/*
			 * Bind view controls with object controls.
			 * CardView for holding and styling the controls of the layout.
			 * */
			super(itemView);

			cv 			= itemView.findViewById(R.id.cv);
			file_image 	= itemView.findViewById(R.id.file_image);
			file_name 	= itemView.findViewById(R.id.file_name);
			file_size 	= itemView.findViewById(R.id.file_size);
			file_path 	= itemView.findViewById(R.id.file_path);
		}
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position)
	{
		/*
		 * getItemCount() returns one position more than the list holds, so the
		 * last position has no file and is hidden.
		 * */
		if(position < files.size())
		{
			holder.cv.setVisibility			(View.VISIBLE);
			final String	FILE_PATH    	= files.get(position);
			// The name is the text after the last slash, e.g. /storage/emulated/0/data.csv gives
			// data.csv; a path with no slash is shown whole.
			String			fileName		= FILE_PATH.substring(FILE_PATH.lastIndexOf("/")+1);

			holder.file_name.setText		(fileName);
			holder.file_path.setText		(FILE_PATH);
			holder.file_size.setText		(FileUtility.getFileSize(FILE_PATH));

			/*
			 * On clicking the cardview, the file is opened in CsvConversionsActivity.java.
			 * */
			holder.cv.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					// The card vanishes as tap feedback and reappears after 50 ms, just before the
					// activity starts.
					v.setVisibility(View.INVISIBLE);

					new Handler().postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							v.setVisibility(View.VISIBLE);
							// The path is sent as a string extra under the key CSV_FILE.
							context.startActivity(new Intent(context, CsvConversionsActivity.class)
									.putExtra("CSV_FILE", FILE_PATH));
						}
					}, 50L);
				}
			});
		}
		else
		{
			// The trailing placeholder stays INVISIBLE, so it keeps its space at the end of the
			// list.
			holder.cv.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public int getItemCount()
	{
		// One more than the list size so the hidden trailing row exists; an empty list still gives
		// a count of 1.
		return files.size() + 1;
	}

	public void setFiles(ArrayList<String> files)
	{
		// Only the reference changes here; the RecyclerView redraws with the new list only after a
		// notify method is called on the adapter.
		this.files = files;
	}
}
