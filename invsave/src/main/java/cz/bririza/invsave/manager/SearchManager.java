/*
 * Finds players whose inventory or enderchest holds a wanted item, matched either by Material or
 * by a similar ItemStack. Online mode checks all online players in one asynchronous task. Offline
 * mode walks the server's offline-player list five entries per run on a repeating task, reporting
 * progress along the way. Both modes deliver the result set through the callback's onSuccess.
 */
package cz.bririza.invsave.manager;

import cz.bririza.invsave.InventorySaver;
import cz.bririza.invsave.database.Callback;
import cz.bririza.invsave.utils.SearchType;
import cz.bririza.invsave.utils.SearchUtil;
import cz.bririza.invsave.versions.NMSPlayer;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

public class SearchManager {

    private final SearchUtil searchUtil;

    public SearchManager(SearchUtil searchUtil) {
        this.searchUtil = searchUtil;
    }

    public void search(Callback<Set<Player>> callback){
        if(searchUtil.getSearchType() == SearchType.ONLINE)
            searchOnline(callback);
        else
            searchOffline(callback);
    }

    /**
     * A set Material takes precedence and is tested with contains. Otherwise each non-null stack
     * is compared with isSimilar, which ignores stack size. If nothing matches, the result is
     * false.
     */
    private boolean searchPlayer(SearchUtil searchUtil, Player player){
        if(searchUtil.isEnderchest()){
            if(searchUtil.getMaterial() != null)
                return player.getEnderChest().contains(searchUtil.getMaterial());
            else {
                for (ItemStack itemStack : player.getEnderChest())
                    if (itemStack != null && itemStack.isSimilar(searchUtil.getItemStack()))
                        return true;
            }
        } else {
            if(searchUtil.getMaterial() != null)
                return player.getInventory().contains(searchUtil.getMaterial());
            else {
                for (ItemStack itemStack : player.getInventory())
                    if (itemStack != null && itemStack.isSimilar(searchUtil.getItemStack()))
                        return true;
            }
        }

        return false;
    }

    private void searchOnline(Callback<Set<Player>> callback){

        final Set<Player> players = new HashSet<>();

        // The whole online scan runs off the main thread, and the callback is invoked from that
        // same asynchronous thread.
        new BukkitRunnable(){

            public void run(){
                for(OfflinePlayer offlinePlayer : Bukkit.getOnlinePlayers()){
                    Player player = offlinePlayer.getPlayer();

                    // When no live Player is available, one is loaded through NMSPlayer. Its
                    // callback tests the loaded player and adds a match to the shared result set.
                    if(player == null){
                        try {
                            NMSPlayer.getOfflinePlayer(offlinePlayer.getName(), offlinePlayer.getUniqueId(), new Callback<Player>(){
                                @Override
                                public void onSuccess(Player player) {
                                    if(player == null)
                                        return;


                                    if(searchPlayer(searchUtil, player))
                                        players.add(player);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            // If loading throws, the failure is printed and that player is
                            // skipped.
                            continue;
                        }
                    }


                    if(searchPlayer(searchUtil, player))
                        players.add(player);
                }

                callback.onSuccess(players);
            }

        }.runTaskAsynchronously(InventorySaver.getInstance());
    }

    private void searchOffline(Callback<Set<Player>> callback){
        final Set<Player> players = new HashSet<>();

        new BukkitRunnable(){

            // The total is fixed at start. The timer fires immediately and then every 20 ticks.
            final int max = Bukkit.getOfflinePlayers().length;
            int current = 0;
            int infoCountdown = 50;

            @Override
            public void run() {
                infoCountdown--;

                int start = current;
                // Each run handles at most five entries, with the end clamped to max. Example:
                // with 12 offline players the runs cover 0 to 5, 5 to 10, then 10 to 12, after
                // which the task cancels itself and reports. With 0 players the first run reports
                // an empty set at once.
                int to = current+5;

                if(to > max)
                    to = max;

                players.addAll(searchOfflineRunner(start, to));
                current = to;

                if(to == max){
                    cancel();
                    callback.onSuccess(players);

                }

                // Progress is reported every 50th run as (done, remaining, percent), using integer
                // percent. Example: with max 1000, after 50 runs to is 250, so onProgress(250,
                // 750, 25) is called.
                if(infoCountdown == 0){
                    infoCountdown = 50;
                    callback.onProgress(to, max - to, to * 100 / max);
                }

            }
        }.runTaskTimer(InventorySaver.getInstance(), 0L, 20L);

    }

    /**
     * Checks indices from inclusive to exclusive of the offline-player array, re-reading that
     * array on each call.
     */
    private Set<Player> searchOfflineRunner(int from, int to){
        final Set<Player> players = new HashSet<>();
        final OfflinePlayer[] offlinePlayers = Bukkit.getOfflinePlayers();

        for(int i = from; i < to; i++){
            Player player = offlinePlayers[i].getPlayer();

            if(player == null){
                try {
                    NMSPlayer.getOfflinePlayer(offlinePlayers[i].getName(), offlinePlayers[i].getUniqueId(), new Callback<Player>(){
                        @Override
                        public void onSuccess(Player player) {
                            if(player == null)
                                return;


                            if(searchPlayer(searchUtil, player))
                                players.add(player);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }
            }

            // The null check covers entries that stayed null because no live Player was available
            // for them.
            if(player != null && searchPlayer(searchUtil, player))
                players.add(player);
        }

        return players;
    }
}
