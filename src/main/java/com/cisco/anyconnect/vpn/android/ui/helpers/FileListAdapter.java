/*
 * Supplies the rows of a file picker list from an array of files, optionally headed by a parent
 * directory entry. A caller passes a directory listing and its parent to setFiles, which sorts the
 * array and builds the list that getCount, getItem and getView read. mHasParent records whether
 * index 0 is that parent entry. getView builds each row from a freshly inflated layout, labels it
 * with the file name and picks a folder or parent-folder icon. setFiles has to run before the list
 * is first queried, because mFiles stays null until then.
 */
package com.cisco.anyconnect.vpn.android.ui.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * Used by the file picker list. Handles finding the correct view and file name to be displayed
 *
 */
public class FileListAdapter extends BaseAdapter
{
    public FileListAdapter(Context context)
    {
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mHasParent = false;
    }
    
    /**
     * Sets the files to be viewed
     * @param files
     * @param parentDir - parent dir of the files (NULL if none) - passed in so file displays a '..'
     * for changing to the parent directory
     */
    public void setFiles(File[] files, File parentDir)
    {
        // sort so that any folders appear before any regular files
        Arrays.sort(files, new Comparator<File>()
        {
            // Directories sort ahead of regular files. Two directories, two regular files, or
            // anything that is neither fall back to File.compareTo, which orders by abstract
            // pathname. For example, directories "c" and "a" with file "b.txt" end up as a, c,
            // b.txt.
            @Override
            public int compare(File f1, File f2)
            {
                if(f1 == f2) return 0;
                if(f1.isDirectory() && f2.isFile())
                {
                    return -1;
                }
                else if(f1.isFile() && f2.isDirectory())
                {
                    return 1;
                }
                return f1.compareTo(f2);
            }           
        });
        // Arrays.sort has already reordered the caller's array in place. A LinkedList is used so
        // the parent can be pushed to the front with addFirst.
        mFiles = new LinkedList<File>(Arrays.asList(files));
        if(parentDir != null)
        {
            // The parent is added after sorting, so it always sits at index 0 whatever its name.
            mFiles.addFirst(parentDir);
            mHasParent = true;
        }
        else
        {
            mHasParent = false;
        }
    }
    public List<File> getFiles()
    {
        return mFiles;
    }
    
    @Override
    public int getCount()
    {
        return mFiles.size();
    }
    @Override
    public Object getItem(int position)
    {
        return mFiles.get(position);
    }
    @Override
    public long getItemId(int position)
    {
        // The id is just the row index, so ids change whenever setFiles replaces the list.
        return position;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // same layout for all
        View v = mInflater.inflate(R.layout.file_picker_file_layout, null);
        
        if(v == null)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
                                   ENTITY_NAME,
                                   "could not inflate the file picker layout");
            v = null;
        }
        else
        {
            TextView fileLabel = (TextView)v.findViewById(R.id.file_label);
            if(fileLabel == null)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
                                          ENTITY_NAME,
                                          "could not find the file_label_view");
                // A missing child view makes getView return null instead of a partly filled row.
                v = null;
            }
            else
            {
                ImageView fileImage = (ImageView)v.findViewById(R.id.file_image);
                if(fileImage == null)
                {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
                                               ENTITY_NAME,
                                               "could not find the file_image view");
                    v = null;
                }
                else
                {
                    File f = mFiles.get(position);
                    fileLabel.setText(f.getName());
                    
                    // Only directories get an icon set here; a regular file keeps whatever image
                    // the layout itself defines.
                    if(f.isDirectory())
                    {
                        // Index 0 counts as the parent entry only when mHasParent is set, and its
                        // name is then blanked so only the parent icon shows. A parent that fails
                        // isDirectory is shown as a plain named entry.
                        if(position == 0 && mHasParent)
                        {
                            fileImage.setImageResource(R.drawable.parent_folder);
                            fileLabel.setText("");
                        }
                        else
                        {
                            fileImage.setImageResource(R.drawable.folder);
                        }
                    }
                }
            }
        }
        return v;
    }
    
    
    
    private LayoutInflater mInflater;
    private LinkedList<File> mFiles;

    private boolean mHasParent;

    private static final String ENTITY_NAME =  "FileListAdapter";

}
