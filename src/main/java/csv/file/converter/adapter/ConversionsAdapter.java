/*
 * Lists the files converted from one CSV file in a RecyclerView. Each card shows the name, path,
 * size and upper-case extension, with view, print, share and delete buttons. Every button hides
 * itself for 50 ms, then runs its action through MenuOptionsUtility, printDocument or
 * openDeleteDialog. Delete asks for confirmation, removes the file, and then has the owning
 * CsvConversionsActivity drop the saved entry and reload the list. Print first asks for a page
 * size and routes the file to the printer utility that matches its extension. One extra, invisible
 * row always follows the real ones.
 */
package csv.file.converter.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.itextpdf.text.PageSize;

import csv.file.converter.CsvConversionsActivity;
import csv.file.converter.R;
import csv.file.converter.model.Conversion;
import csv.file.converter.utility.ExcelPrinterUtility;
import csv.file.converter.utility.FileUtility;
import csv.file.converter.utility.HtmlPrinterUtility;
import csv.file.converter.utility.JsonPrinterUtility;
import csv.file.converter.utility.MenuOptionsUtility;
import csv.file.converter.utility.TSVPrinterUtility;
import csv.file.converter.utility.VcfPrinterUtility;
import csv.file.converter.utility.XmlPrinterUtility;

import java.util.ArrayList;
import java.util.Locale;

/*
 * Adapter for the RecyclerView in the CsvConversionsActivity.java class.
 * */
	
public class ConversionsAdapter extends RecyclerView.Adapter<ConversionsAdapter.ViewHolder>
{
	/*
	* Recyclerview object
	* */
	RecyclerView rv = null;
	
	/*
	 * List to hold the converted files & their data.
	 * */
	CsvConversionsActivity 	context		= null;
	/**
	 * The list is shared with the activity that built the adapter; items are read by position and
	 * never modified here.
	 */
	ArrayList<Conversion> 	conversions = null;
	
	public ConversionsAdapter(CsvConversionsActivity context, ArrayList<Conversion> conversions)
	{
		this.conversions = conversions;
		this.context = context;
	}
	
	@Override
	public void onAttachedToRecyclerView(RecyclerView rv)
	{
		super.onAttachedToRecyclerView(rv);
		
		// Kept so that a successful delete can scroll this list's layout manager.
		this.rv = rv;
	}

	/*
	 * Utility function for preparing the layout for a converted file item
	 * */
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
	{
		/*
		 * Utility object for inflating layout files from xml resource file.
		 * */
		View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_converted_file_list, viewGroup, false);

		return new ViewHolder(view);
	}
	
	/*
	 * Class for preparing the View for a converted file item. Its elements are assigned values.
	 * */
	public static class ViewHolder extends RecyclerView.ViewHolder
	{
		/*
		 * Elements that are present in a converted file item layout.
		 * */
		CardView 	cv 			= null;
		ImageView 	file_image 	= null;
		TextView 	file_name 	= null;
		TextView	file_path 	= null;
		TextView	file_size 	= null;
		TextView	extension 	= null;
		TextView 	view 		= null;
		TextView 	print 		= null;
		TextView 	share 		= null;
		TextView 	delete 		= null;
		
		/*
		 * View to be bound to the layout for a converted file item.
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
			extension 	= itemView.findViewById(R.id.extension);
			view 		= itemView.findViewById(R.id.view);
			share 		= itemView.findViewById(R.id.share);
			delete 		= itemView.findViewById(R.id.delete);
			print 		= itemView.findViewById(R.id.print);
		}
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int POSITION)
	{
		/*
		 * getItemCount() returns one position more than the list holds, so the
		 * last position has no conversion and is hidden.
		 * */
		if(POSITION < conversions.size())
		{
			holder.cv.setVisibility			(View.VISIBLE);
			// The displayed name, and the extension test in printDocument, use CONVERTED_FILE_NAME
			// from the model; it is not derived from the path.
			final String	FILE_PATH    	= conversions.get(POSITION).CONVERTED_FILE_PATH;
			final String	FILE_NAME    	= conversions.get(POSITION).CONVERTED_FILE_NAME;
			// Takes the text after the last dot, e.g. /sdcard/out/report.json gives json, shown as
			// JSON. A path with no dot yields the whole path, because lastIndexOf returns -1 and
			// the start index becomes 0.
			final String	extension    	= FILE_PATH.substring(FILE_PATH.lastIndexOf(".") + 1, FILE_PATH.length());

			holder.file_name.setText		(FILE_NAME);
			holder.file_path.setText		(FILE_PATH);
			// The size text is recomputed from the file on disk every time the row is bound.
			holder.file_size.setText		(FileUtility.getFileSize(conversions.get(POSITION).CONVERTED_FILE_PATH));
			holder.extension.setText		(extension.toUpperCase(Locale.getDefault()));

			/*
			* Set click event handlers for the view button
			* */
			holder.view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					// The button vanishes as click feedback; the Handler, created on the main
					// thread, restores it after 50 ms and only then runs the action.
					v.setVisibility(View.INVISIBLE);

					new Handler().postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							v.setVisibility(View.VISIBLE);
							MenuOptionsUtility.viewFile(context, FILE_PATH);
						}
					}, 50L);
				}
			});

			/*
			* Set click event handlers for the print button
			* */
			holder.print.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					v.setVisibility(View.INVISIBLE);

					new Handler().postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							v.setVisibility(View.VISIBLE);
							// This opens the page-size dialog; printing only starts once a size is
							// chosen there.
							printDocument(context, FILE_PATH, FILE_NAME);
						}
					}, 50L);
				}
			});

			/*
			* Set click event handlers for the share button
			* */
			holder.share.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					v.setVisibility(View.INVISIBLE);

					new Handler().postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							v.setVisibility(View.VISIBLE);
							MenuOptionsUtility.shareFile(context, FILE_PATH);
						}
					}, 50L);
				}
			});

			/*
			* Set click event handlers for the delete button
			* */
			holder.delete.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					v.setVisibility(View.INVISIBLE);

					new Handler().postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							v.setVisibility(View.VISIBLE);
							// POSITION is the value captured when the row was bound; after a
							// delete it is only used to pick the scroll target.
							openDeleteDialog(FILE_PATH, FILE_NAME, POSITION);
						}
					}, 50L);
				}
			});
		}
		else
		{
			// The trailing placeholder is INVISIBLE rather than GONE, so it still takes up space
			// and leaves a blank card-sized gap at the end of the list.
			holder.cv.setVisibility(View.INVISIBLE);
		}
	}

	/*
	 * Open a dialog to confirm delete file
	 * */
	public void openDeleteDialog(String FILE_PATH, String fileName, final int POSITION)
	{
		// The name is wrapped in two single quotes on each side, so data.json gives the prompt
		// text followed by ''data.json'' ?.
		String message = this.context.getString(R.string.prompt_delete_file) + " " + "'" + "'" + fileName + "'" + "'" + " ?";

		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);

		builder.setMessage(message);

		builder.setPositiveButton(this.context.getString(R.string.yes), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				if(dialog != null)
				{
					dialog.dismiss();
				}

				// The activity is updated only when deleteFile reports success; on failure the
				// list stays as it is and a failure toast is shown.
				if(FileUtility.deleteFile(FILE_PATH))
				{
					// On success the steps run in this order: toast, scroll to the row above the
					// deleted one, remove the saved entry through deleteSavedConversion, then refresh
					// the list.
					Toast.makeText(ConversionsAdapter.this.context, ConversionsAdapter.this.context.getText(R.string.prompt_delete_successful), Toast.LENGTH_SHORT).show();

					/*
					* Scroll to the previous position
					* */
					ConversionsAdapter.this.rv.getLayoutManager().scrollToPosition(POSITION - 1);

					/*
					* Delete the saved conversion entry
					* */
					ConversionsAdapter.this.context.deleteSavedConversion(FILE_PATH);

					/*
					* Refresh the conversion list
					* */
					ConversionsAdapter.this.context.refreshConversionList();
				}
				else
				{
					Toast.makeText(ConversionsAdapter.this.context, ConversionsAdapter.this.context.getText(R.string.prompt_delete_fail), Toast.LENGTH_SHORT).show();
				}
			}
		});

		builder.setNegativeButton(this.context.getString(R.string.no), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// User cancelled the dialog
				if(dialog != null)
				{
					dialog.dismiss();
				}
			}
		});

		// Create the AlertDialog object and show it
		builder.create().show();
	}

	/*
	* Function to print. Page size must be selected by user.
	* */
	public void printDocument(final Context context, final String file_path, final String file_name)
	{
		/*
		* Use an AlertDialog builder to give user options to select the type of pdf size to create
		* */
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		/*
		* Set the dialog title and a single choice item list to manage the page size choices.
		* */
		builder.setTitle(context.getText(R.string.prompt_page_size))
			.setSingleChoiceItems(R.array.page_sizes, 4,
								  new DialogInterface.OnClickListener()
								  {
									  // Tapping a size both closes the dialog and starts printing;
									  // there is no separate confirm button.
									  public void onClick(DialogInterface dialog, int which)
									  {
										  /*
										  * Dismiss the dialog
										  * */
										  dialog.dismiss();

										  /*
										  * Perform action depending on which option was selected
										  * */
										  com.itextpdf.text.Rectangle	rectangle   = null;
										  // The Android media size and the iText page size are set
										  // from the same index, so the two always match. The list
										  // opens with index 4 (A4) preselected, and an index
										  // outside 0–4 leaves both null.
										  android.print.PrintAttributes.MediaSize mediaSize = null;
										  switch(which)
										  {
											  case 0:
											  {
												  // A0 size
												  mediaSize = android.print.PrintAttributes.MediaSize.ISO_A0;
												  rectangle = PageSize.A0;
												  break;
											  }
											  case 1:
											  {
												  // A1 size
												  mediaSize = android.print.PrintAttributes.MediaSize.ISO_A1;
												  rectangle = PageSize.A1;
												  break;
											  }

											  case 2:
											  {
												  // A2-sized
												  mediaSize = android.print.PrintAttributes.MediaSize.ISO_A2;
												  rectangle = PageSize.A2;
												  break;
											  }

											  case 3:
											  {
												  // A3-sized
												  mediaSize = android.print.PrintAttributes.MediaSize.ISO_A3;
												  rectangle = PageSize.A3;
												  break;
											  }

											  case 4:
											  {
												  // A4-sized
												  mediaSize = android.print.PrintAttributes.MediaSize.ISO_A4;
												  rectangle = PageSize.A4;
												  break;
											  }
										  }

										  /*
										  * Specific filetype printer methods
										  * */
										  if(file_name.toLowerCase(Locale.getDefault()).endsWith(".tsv"))
										  {
											  // Extensions are tested in this order on the
											  // lower-cased name: tsv, vcf, xml, json, html, then
											  // xls or xlsx. Each of these builds a PDF table
											  // using both chosen sizes.
											  TSVPrinterUtility.createPdfTable(context,
																			  file_path, file_name,
																			  true, mediaSize,
																			  rectangle);
										  }
										  else if(file_name.toLowerCase(Locale.getDefault()).endsWith(".vcf"))
										  {
											  VcfPrinterUtility.createPdfTable(context,
																			  file_path, file_name,
																			  true, mediaSize,
																			  rectangle);
										  }
										  else if(file_name.toLowerCase(Locale.getDefault()).endsWith(".xml"))
										  {
											  XmlPrinterUtility.createPdfTable(context, file_path, file_name,
																			   true, mediaSize,
																			   rectangle);
										  }
										  else if(file_name.toLowerCase(Locale.getDefault()).endsWith(".json"))
										  {
											  JsonPrinterUtility.createPdfTable(context, file_path, file_name,
																				true, mediaSize,
																				rectangle);
										  }
										  else if(file_name.toLowerCase(Locale.getDefault()).endsWith(".html"))
										  {
											  HtmlPrinterUtility.createPdfTable(context, file_path, file_name,
																				true, mediaSize,
																				rectangle);
										  }
										  else if(file_name.toLowerCase(Locale.getDefault()).endsWith(".xls") ||
												  file_name.toLowerCase(Locale.getDefault()).endsWith(".xlsx"))
										  {
											  ExcelPrinterUtility.createPdfTable(context, file_path, file_name,
																				 true, mediaSize,
																				 rectangle);
										  }
										  else
										  {
											  // Any other extension, including csv, goes to the
											  // generic print path, which receives only the
											  // Android media size.
											  MenuOptionsUtility.printDocument(context, file_path, file_name, mediaSize);
										  }
									  }
								  }).setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener()
													   {
														   // Cancel is attached as the positive button and does
														   // nothing beyond closing the dialog.
														   public void onClick(DialogInterface dialog, int id)
														   {
															   /*
																* User chose "Cancel" button, so dismiss dialog.
																* */
															   dialog.dismiss();
														   }
													   });

		// Because the dialog is made non-cancelable, back presses and outside taps do not close
		// it; only choosing a size or pressing Cancel does.
		Dialog dialog = builder.create();

		/*
		 * Set dialog not cancelable
		 * */
		dialog.setCancelable(false);

		/*
		 * Show dialog
		 * */
		dialog.show();
	}

	@Override
	public int getItemCount()
	{
		// Returns one more than the list size so that a hidden trailing row exists; with an empty
		// list the count is 1, and that row is the only one.
		return conversions.size() + 1;
	}
}
