/*
 * Keeps a named favourite made of several routes. The route ids are stored as a ", "-joined string
 * and the route names, grouped by route type, as JSON; the id list is parsed back on demand.
 * routesList is held only in memory, for callers that set it.
 */
package ua.in.citybus.model;

import android.text.TextUtils;

import com.google.gson.Gson;

import io.objectbox.annotation.Entity;

import java.util.ArrayList;
import java.util.List;

@Entity
public class FavRoute {

    private long id;

    private int order = 0;

    private String name, routes, routeNamesJSON;

    private ArrayList<Long> routeIDs;

    private List<Route> routesList;

    public FavRoute() {

    }

    public FavRoute(String name, String routes, String routeNamesJSON) {
        this.name = name;
        this.routes = routes;
        this.routeNamesJSON = routeNamesJSON;
    }

    public FavRoute(String name, ArrayList<Long> ids, androidx.collection.ArrayMap<Integer, List<String>> routeNames) {
        this.name = name;
        this.routeIDs = ids;
        // The ", " separator must match the split in getRouteIds; ids [3, 7] become "3, 7".
        this.routes = TextUtils.join(", ", ids);
        this.routeNamesJSON = new Gson().toJson(routeNames);
    }

    /**
     * Groups names by route type in input order: two routes of type 1 and one of type 2 give {1:
     * [a, b], 2: [c]}.
     */
    public static androidx.collection.ArrayMap<Integer, List<String>> groupRouteNames(List<Route> routes) {
        androidx.collection.ArrayMap<Integer, List<String>> routeNames = new androidx.collection.ArrayMap<>();

        for (Route route : routes) {
            int type = route.getType();
            if (!routeNames.containsKey(type)) {
                routeNames.put(type, new ArrayList<>());
            }
            routeNames.get(type).add(route.getName());
        }

        return routeNames;
    }

    public long getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public int getOrder() {
        return this.order;
    }

    public ArrayList<Long> getRouteIds() {
        if (this.routeIDs == null) {
            // An empty routes string splits to no elements, so the result is an empty list rather
            // than a parse error.
            String[] arr = TextUtils.split(this.routes, ", ");
            this.routeIDs = new ArrayList<>(arr.length);
            for (String anArr : arr) this.routeIDs.add(Long.valueOf(anArr));
        }
        return this.routeIDs;
    }

    String getRouteNamesJson() {
        return routeNamesJSON;
    }

    public String getRoutes() {
        return this.routes;
    }

    public List<Route> getRoutesList() {
        return this.routesList;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setRoutesList(List<Route> routesList) {
        this.routesList = routesList;
    }

}
