/*
 * Screen that lists the peers held in NoteManager.peers and lets the user pick one as the sync
 * computer. loadHosts builds the rows from the peers, marks the row whose device name equals
 * AppConfig.computerName, and sets a fresh adapter. A tap stores the tapped name, saves the
 * settings, then reloads so the highlight moves to that row.
 */
package com.norberen.onemarkdown;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the known sync hosts (NoteManager.peers). Tapping one makes it the sync computer.
 */
public class HostsActivity extends AppCompatActivity {
    ListView listView;
    private List<Host> hosts = new ArrayList<>();

    void loadHosts()
    {
        // The list is cleared first so a reload after a tap doesn't append duplicate rows.
        // Positions in hosts must match list positions for the click handler to work.
        hosts.clear();
        for (int i = 0; i < NoteManager.peers.peers.size(); i++) {
            PeerInfo peer = NoteManager.peers.peers.get(i);
            Host host = new Host();
            host.name = peer.deviceName;
            host.ip = peer.ip;
            host.highlighted = peer.deviceName.equals(AppConfig.computerName);
            hosts.add(host);
        }
        listView.setAdapter(new HostAdapter(this, R.layout.list_host_item, hosts));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hosts);

        listView = (ListView) findViewById(R.id.list_view_hosts);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int position, long id) {
                AppConfig.computerName = hosts.get(position).name;
                AppConfig.saveSettings();
                loadHosts();
            }
        });
        loadHosts();
    }
}
