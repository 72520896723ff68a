/*
 * Builds an undirected graph from the latest route of every shipping lane and searches it for the
 * cheapest sea route between two coordinates. initRoutes chains each lane's points into nodes and
 * links nodes of different lanes that share a coordinate. calculateSeaRoute snaps both ends to
 * their nearest nodes and runs a pruned depth-first scan. Callers must first mark registration
 * complete with allRoutesRegistered(true); the graph is then built lazily on the first
 * calculation, and clear resets both.
 */
package org.cymetix.api.world;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.stream.StreamSupport;

import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Path;
import org.cymetix.api.data.Projection;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.model.technology.vehicle.Ship;
import org.cymetix.model.world.location.relationship.MovementData;
import org.cymetix.model.world.route.ShippingLane;
import org.cymetix.model.world.route.relationship.RouteData;

/**
 * This class represents a network of sea routes built from the shipping lanes
 * of a world.
 */
public class RouteNetwork implements Serializable {
    
    private World world;
    
    public RouteNetwork(World w) {
        world = w;
    }
    
    /**
     * calculateSeaRoute throws while this is false, and clear sets it back to false.
     */
    private boolean allRoutesRegistered = false;
    
    public void allRoutesRegistered(boolean completed) {
        allRoutesRegistered = completed;
    }
    
    public boolean allRoutesRegistered() {
        return allRoutesRegistered;
    }
    
    /**
     * Answers false without measuring unless the object is a ship, the movement is location-named
     * and both MovementData are non-null.
     */
    public boolean shouldRouteBeCalculated(MovementData m1, MovementData m2, Proposal.DataToken token, List<Proposal.DataToken> tokens, RRObjectType type) throws ProposalException {
        
        //Only when the movement is given by a location name token, or by three tokens led by a location name token.
        boolean isRouteNetworkMovement = token instanceof Proposal.LocationNameToken || (tokens.size() == 3 && tokens.get(0) instanceof Proposal.LocationNameToken);
        
        //Does this type of object stay over water?
        boolean keepOverWater = type == Ship.TYPE;
        
        if(isRouteNetworkMovement && keepOverWater && m1 != null && m2 != null) {
            return shouldRouteBeCalculated(m1.location(), m2.location());
        }
        return false;
    }
    
    /**
     * Either coordinate being null gives false; points 150000 m apart give false and points 250000
     * m apart give true.
     */
    public boolean shouldRouteBeCalculated(Coordinate c1, Coordinate c2) throws ProposalException {
        
        //Only trips longer than 200 km get a route
        return (c1 != null && c2!= null && Projection.Equirectangular.getDistanceInM(c1, c2) > 200000.0);
    }
    
    /**
     * Returns the lowest-score chain of node coordinates from the node nearest c_start to the node
     * nearest c_finish, or an empty list if no chain links them. The given coordinates themselves
     * are not added to the result.
     */
    public List<Coordinate> calculateSeaRoute(Coordinate c_start, Coordinate c_finish) throws ProposalException {
        
        if(!allRoutesRegistered)
            throw new ProposalException("Attempting a route calculation before all routes are registered.");
        
        if(seaRouteNetwork == null)
            initRoutes();
        
        // Collections.min throws NoSuchElementException on an empty list, so a world without lanes
        // is reported here instead.
        if(seaRouteNetwork != null && seaRouteNetwork.isEmpty())
            throw new ProposalException("Routes failed to register.");
            
        SeaRouteNode nearestToStart = Collections.min(seaRouteNetwork, (srn1, srn2) -> Double.compare(srn1.distance(c_start), srn2.distance(c_start)));
        SeaRouteNode nearestToFinish = Collections.min(seaRouteNetwork, (srn1, srn2) -> Double.compare(srn1.distance(c_finish), srn2.distance(c_finish)));
        
        RouteBeingCalculated currentRoute = new RouteBeingCalculated(nearestToStart);
        
        //We'll use a map to note that a route reached node Y with a score of Z
        HashMap<RouteNetwork.SeaRouteNode, Double> alreadyScanned = new HashMap<>();
        ArrayList<RouteBeingCalculated> successfulRoutes = new ArrayList<>();
        // scan fills successfulRoutes with every route that reaches the goal, not only the best
        // one, so the result still has to be sorted below.
        scan(currentRoute, nearestToFinish, successfulRoutes, alreadyScanned);
        
        return successfulRoutes
                .stream()
                .sorted((r1, r2) -> Double.compare(r1.score, r2.score))
                .findFirst()
                .map(shortestroute -> shortestroute.toCoordinates())
                .orElse(Collections.EMPTY_LIST);
    }
    
    //A recursive function to calculate routes as long as they keep improve on other routes
    private void scan(RouteBeingCalculated routeSoFar, SeaRouteNode goal, ArrayList<RouteBeingCalculated> successfulRoutes, HashMap<SeaRouteNode, Double> alreadyScanned) {
        //Guard 1 - Solution?
        if(routeSoFar.hasReached(goal)) {
            // A copy is stored because routeSoFar itself keeps being pushed and popped as the
            // search backtracks; storing it directly would leave only the start node in it once
            // scan returns.
            successfulRoutes.add(routeSoFar.clone());
            return;
        }
        
        //Guard 2 - Better route?
        double bestScoreSoFar = alreadyScanned.getOrDefault(routeSoFar.current(), 1e100);
        // Only strictly better scores pass: a node first reached at 0.30 rad is explored again at
        // 0.25 but not at 0.30, and unseen nodes default to 1e100. The goal test comes first, so
        // worse routes to the goal are still recorded.
        if(routeSoFar.score >= bestScoreSoFar) { return; }
        
        //Note that our route has reached a new connection.
        alreadyScanned.put(routeSoFar.current(), routeSoFar.score);
        
        //Scan every connection
        routeSoFar
                .current()
                .connections
                .stream()
                .filter(candidate -> !routeSoFar.contains(candidate))
                .forEachOrdered(candidate -> {
                    // Each step pushes a neighbour and adds its angular distance, recurses, then
                    // pops it and subtracts the same amount, which restores routeSoFar for the
                    // next candidate. Nodes already on the route are filtered out, so the
                    // depth-first search never loops.
                    double additionalScore = routeSoFar.current().distance(candidate);
                    routeSoFar.add(candidate, additionalScore);
                    scan(routeSoFar, goal, successfulRoutes, alreadyScanned);
                    routeSoFar.remove(candidate, additionalScore);
                });
    }
    
    /**
     * Mutable route used as the search stack: it holds the nodes pushed so far, with the current
     * node on top, and the summed angular distance in radians.
     */
    private static class RouteBeingCalculated implements Serializable {
        
        public RouteBeingCalculated(SeaRouteNode start) {
            nodes.add(start);
        }
        
        Stack<SeaRouteNode> nodes = new Stack<>();
        double score;
        
        public SeaRouteNode current() {
            return nodes.peek();
        }
        
        public List<Coordinate> toCoordinates() {
            //Shared nodes where lanes meet repeat a coordinate, so duplicates are dropped.
            return nodes.stream().map(srn -> srn.c).distinct().toList();
        }
        
        public boolean contains(SeaRouteNode srn) {
            return nodes.search(srn) >= 0;
        }
        
        public void add(SeaRouteNode srn, double deltaScore) {
            nodes.push(srn);
            score += deltaScore;
        }
        
        /**
         * Pops the top node whatever srn is, so calls must undo add in reverse order with the same
         * deltaScore.
         */
        public void remove(SeaRouteNode srn, double deltaScore) {
            nodes.pop();
            score -= deltaScore;
        }
        
        public boolean hasReached(SeaRouteNode srn) {
            return nodes.peek() == srn;
        }

        @Override
        public RouteBeingCalculated clone() {
            // Uses the private no-argument constructor so the copy starts with an empty stack
            // instead of a pushed start node; the node objects themselves are shared.
            RouteBeingCalculated copy = new RouteBeingCalculated();
            copy.nodes.addAll(nodes);
            copy.score = score;
            return copy;
        }

        @Override
        public String toString() {
            return "Route with " + nodes.size() + " nodes and a score of " + score;
        }
        
        private RouteBeingCalculated() {}
        
    }
    
    
    
    
    
    
    
    
    private ArrayList<SeaRouteNode> seaRouteNetwork = null;
    
    private static class SeaRouteNode implements Serializable {
        final Coordinate c;
        
        final ArrayList<SeaRouteNode> connections = new ArrayList<>(2);
        
        public SeaRouteNode(Coordinate c) {
            this.c = c;
        }
        
        /**
         * Gives angular distance in radians, so route scores are in radians while
         * shouldRouteBeCalculated works in metres.
         */
        public double distance(Coordinate other) {
            return Projection.Equirectangular.getDistanceAsRadians(c, other);
        }
        
        public double distance(SeaRouteNode other) {
            return distance(other.c);
        }

        @Override
        public String toString() {
            return "Node at " + c.toFactoidFormat() + "degrees" + c + "radians with " + connections.size() + " connections";
        }
    }
    
    /**
     * Rebuilds the whole graph from the latest state of each ShippingLane and replaces any earlier
     * one. Each lane is processed fully before its nodes join seaRouteNetwork.
     */
    public void initRoutes() {
        seaRouteNetwork = new ArrayList<>();
        world
                .objects(ShippingLane.TYPE)
                .forEach(o -> {
                    Path p = o.timeline().getLatestStateOfRealData().location(RouteData.class).route();
                    
                    //Create the nodes themselves
                    List<SeaRouteNode> srn_p = StreamSupport.stream(p.getPathAsCoordinates().spliterator(), false).map(c -> new SeaRouteNode(c)).toList();
                    
                    //Create connections for each node
                    for(int i = 0; i < srn_p.size(); i++){
                        // Links each node to its neighbours in both directions: for a path A, B, C
                        // this gives A to B, B to C and A, and C to B.
                        if(i < srn_p.size() - 1)
                            srn_p.get(i).connections.add(srn_p.get(i + 1));
                        
                        if(i > 0)
                            srn_p.get(i).connections.add(srn_p.get(i - 1));
                    }
                    
                    //Find shared nodes and create connections between the new routes and any shared nodes.
                    for(int i = 0; i < srn_p.size(); i++) {
                        // Only nodes of lanes processed earlier are searched, since this lane's
                        // nodes are added afterwards, so a lane crossing itself at a repeated
                        // point is not linked there. Each match gets a two-way link of zero
                        // length.
                        SeaRouteNode srn_pi = srn_p.get(i);
                        seaRouteNetwork
                                .stream()
                                .filter(srn_existing -> srn_existing.c.equals(srn_pi.c))
                                .forEach(srn_existing -> {
                                    srn_pi.connections.add(srn_existing);
                                    srn_existing.connections.add(srn_pi);
                                });
                    }
           
                    seaRouteNetwork.addAll(srn_p);
        });
    }
    
    public void clear() {
        seaRouteNetwork = null;
        allRoutesRegistered = false;
    }
    
    /**
     * ArrayList.clone copies only the list, so both networks share the same node objects and their
     * connections.
     */
    public RouteNetwork clone(World otherWorld) {
        RouteNetwork otherRN = new RouteNetwork(otherWorld);
        otherRN.allRoutesRegistered = allRoutesRegistered;
        otherRN.seaRouteNetwork = seaRouteNetwork == null ? null : (ArrayList)seaRouteNetwork.clone();
        return otherRN;
    }
    
    public World world() {
        return world;
    }

    public RouteNetwork world(World w) {
        world = w;
        return this;
    }
    
}
