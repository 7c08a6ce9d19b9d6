/*
 * Builds the start screen's navigation list from four rows and opens another screen when a row is
 * tapped. The `items` list both feeds the `DrawerAdapter` and is indexed by the click position, so
 * row order and click handling always agree. The static `isProUnlocked` flag is held here, but
 * nothing in this class reads or sets it.
 */
package syvovex.lowbatteryalertremover;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * The start screen: the navigation list. The header picture opens the easter egg, "Pro" the Pro screen
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Static, so one value is shared by every screen in the process and outlives any single
     * activity; AppTest resets it after each test.
     */
    public static boolean isProUnlocked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        final ArrayList<DrawerItem> items = new ArrayList<DrawerItem>();
        items.add(new DrawerItem("landscape"));
        items.add(new DrawerItem(R.drawable.ic_home, "Home"));
        items.add(new DrawerItem("divider"));
        items.add(new DrawerItem(R.drawable.ic_pro, "Pro"));

        ListView list = findViewById(R.id.drawer_list);
        list.setAdapter(new DrawerAdapter(this, items));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are matched by title, not by position. Tapping row 0 ("landscape") opens
                // `EasterEgg` and row 3 opens `Pro`, while "Home" and "divider" fall through and
                // start nothing.
                String title = items.get(position).getTitle();
                if (title.equals("landscape")) {
                    startActivity(new Intent(MainActivity.this, EasterEgg.class));
                } else if (title.equals("Pro")) {
                    startActivity(new Intent(MainActivity.this, Pro.class));
                }
            }
        });
    }
}
