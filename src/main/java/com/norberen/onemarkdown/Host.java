/*
 * Plain row record that HostsActivity fills from a peer and hands to HostAdapter.
 */
package com.norberen.onemarkdown;

/**
 * One row of the hosts list: a sync computer's name and address, highlighted when it is the
 * current sync computer.
 */
public class Host {
    public String name = "";
    public String ip = "";
    public boolean highlighted = false;
}
