/*
 * Looks up DNS SRV records for a host name with dnsjava, asking the name servers the device is
 * currently using. getDnsServers gathers the servers of each connected network from Android's
 * ConnectivityManager, on Lollipop and later only. It then appends any resolver configuration
 * servers not yet listed. lookupSRVRecords passes that list to an ExtendedResolver and turns each
 * answer into a VHttpClient.DnsSrvRecord.
 */
package com.belmedex.client.utils.dns;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

import com.belmedex.client.App;
import com.belmedex.client.model.VHttpClient;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.ResolverConfig;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.Type;

public class DnsUtils {

    /**
     * Connected networks' servers come first, in the order the platform reports them, followed by
     * the configured servers. The result can be empty if neither source yields anything.
     */
    static ArrayList<String> getDnsServers() {
        ArrayList<String> servers = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager connectivityManager = (ConnectivityManager) App.sApp.get().getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                for (Network network : connectivityManager.getAllNetworks()) {
                    NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                    // Disconnected networks, and networks without link properties, add nothing.
                    if (networkInfo != null && networkInfo.isConnected()) {
                        LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
                        if (linkProperties == null)
                            continue;
                        List<InetAddress> dnsServers = linkProperties.getDnsServers();
                        for (InetAddress address : dnsServers) {
                            servers.add(address.getHostAddress());
                        }
                    }
                }
            }
        }

        // Append the resolver's configured servers that are not already listed
        String[] dnsServersCommon = ResolverConfig.getCurrentConfig().servers();
        if (dnsServersCommon != null) {
            for (String dnsServer : dnsServersCommon) {
                if (dnsServer != null) {
                    if (!servers.contains(dnsServer)) {
                        servers.add(dnsServer);
                    }
                }
            }
        }

        return servers;
    }

    public static ArrayList<VHttpClient.DnsSrvRecord> lookupSRVRecords(String host) {

        // The list is copied into an array because ExtendedResolver takes its server names as a
        // String array.
        ArrayList<String> dnsServersList = getDnsServers();
        String[] dnsServers = new String[dnsServersList.size()];
        int j = 0;
        for (String it : dnsServersList) {
            dnsServers[j++] = it;
        }
        ArrayList<VHttpClient.DnsSrvRecord> records = new ArrayList<>();

        try {
            Lookup lookup = new Lookup(host, Type.SRV);
            // With no cache set, every call sends a fresh query instead of reusing earlier
            // answers.
            lookup.setCache(null);
            // When no servers were found, the no-argument ExtendedResolver uses dnsjava's own
            // configuration.
            if (dnsServers.length>0) {
                lookup.setResolver(new ExtendedResolver(dnsServers));
            } else {
                lookup.setResolver(new ExtendedResolver());
            }
            System.err.println("Lookup "+host+" "+dnsServersList);
            Record [] answers =lookup.run();
            // run returns null when the lookup fails or finds nothing, and the caller then gets an
            // empty list.
            if (answers == null) return records;
            for (Record rec : answers) {
                SRVRecord srvRecord = (SRVRecord)rec;
                if (srvRecord == null) continue;
                if (srvRecord.getTarget() == null) continue;
                String dnsName = srvRecord.getTarget().toString();
                int portNumber = srvRecord.getPort();
                int priority = srvRecord.getPriority();
                int weight = srvRecord.getWeight();
                VHttpClient.DnsSrvRecord record;
                // A record that the DnsSrvRecord constructor rejects is skipped, and the loop goes
                // on with the next answer.
                try {
                    record = new VHttpClient.DnsSrvRecord(dnsName, portNumber, priority, weight);
                } catch (Exception ex) {
                    continue;
                }
                records.add(record);
            }

        } catch (Exception e) {
            // Any other failure is only logged, so the caller gets whatever was collected so far,
            // possibly nothing, and cannot tell an error from an empty answer.
            System.err.println("Exception "+e.getMessage());
        }
        // Records keep the order of the answers; priority and weight are copied but are not used
        // for sorting here.
        return records;

    }

}
