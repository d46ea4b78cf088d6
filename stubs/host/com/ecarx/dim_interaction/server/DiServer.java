// Stand-in for the instrument cluster's navigation service (com.ecarx.dim_interaction/.server.DiServer, absent here): takes each turn the app sends and keeps them in order.
package com.ecarx.dim_interaction.server;

import com.ecarx.dim_interaction.bussiness.bean.INavigationDI;
import com.ecarx.dim_interaction.bussiness.bean.Turn;

import java.util.ArrayList;
import java.util.List;

public class DiServer extends INavigationDI.Stub {
    private final List<Turn> turns = new ArrayList<>();

    @Override
    public synchronized void turnByTurn(Turn turn) {
        turns.add(turn);
    }

    public synchronized List<Turn> getTurns() {
        return new ArrayList<>(turns);
    }
}
