/*
 * Shows a title from the "title" extra and lists each string of the "results" extra as one row,
 * using the multiresult layout.
 */
package nl.selriro.wrnpro.activities;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import nl.selriro.wrnpro.R;

/**
 * ListView voor het tonen van een lijst met resultaten.
 *
 */

@SuppressWarnings("SameParameterValue")
public class MultiResultActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView lv = getListView();
        lv.setTextFilterEnabled(true);
        String title = getIntent().getStringExtra("title");
        setTitle(title);
        // The "results" extra must be present and hold only strings: a missing extra throws
        // NullPointerException at lst.size(), and a non-string element throws ClassCastException.
        // The list is copied into an array for the ArrayAdapter.
        ArrayList<?>lst =  (ArrayList<?>)getIntent().getSerializableExtra("results"); 
        
        String[] results = new String[lst.size()];    
        for (int i=0;i<lst.size();i++) {
			results[i] = (String)(lst.get(i));
        }
        final ListAdapter adapter = new ArrayAdapter<String>(this,
                R.layout.multiresult, results);
        setListAdapter(adapter);
    }

}
