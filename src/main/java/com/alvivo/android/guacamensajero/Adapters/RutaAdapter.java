/*
 * Shows an ordered list of points, one row per JSON object, with its ORDEN and HORA fields and,
 * from the second row on, TIEMPO and DISTANCIA. Only the first row shows the title strip, and it
 * shows dashes in place of time and distance. A second constructor makes a single placeholder row
 * from row_ruta_empty, and getView then returns that layout without binding. Real rows are
 * recycled through a Holder stored in each view's tag.
 */
package com.alvivo.android.guacamensajero.Adapters;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvivo.android.guacamensajero.R;
import com.alvivo.android.guacamensajero.Utils.AppFonts;

import org.json.JSONException;
import org.json.JSONObject;

public class RutaAdapter extends ArrayAdapter<JSONObject> {
    Activity context;
    int layoutResourceId;
    /**
     * getCount returns this array's length, so each entry gives one row.
     */
    JSONObject data[];
    boolean isEmpty;

    public RutaAdapter(Activity context, JSONObject[] data) {

        super(context,R.layout.row_ruta,data);
        this.context = context;
        this.data = data;
        isEmpty = false;
        layoutResourceId = R.layout.row_ruta;
    }

    /**
     * The one-element array makes getCount report one row, drawn from row_ruta_empty.
     */
    public RutaAdapter(Activity context) {
        super(context,R.layout.row_ruta_empty,new JSONObject[1]);
        this.context = context;
        data = new JSONObject[1];
        isEmpty = true;
        layoutResourceId = R.layout.row_ruta_empty;
    }

    @Override
    public int getCount() {
        return data.length;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        LayoutInflater inflater = context.getLayoutInflater();

        // Placeholder rows skip the Holder and are inflated on each call.
        if (isEmpty) {
            return inflater.inflate(layoutResourceId, parent, false);
        }

        Holder hold;

        if(convertView == null)
        {
            convertView = inflater.inflate(layoutResourceId, parent, false);
            hold = new Holder();

            hold.posicion = (TextView) convertView.findViewById(R.id.ordenLabel);
            hold.hora = (TextView) convertView.findViewById(R.id.horaLabel);
            hold.tiempo = (TextView) convertView.findViewById(R.id.tiempoLabel);
            hold.distancia = (TextView) convertView.findViewById(R.id.distanciaLabel);
            hold.tituloRow = (RelativeLayout) convertView.findViewById(R.id.tituloRow);

            hold.ordenTitle = (TextView) convertView.findViewById(R.id.ordenTitle);
            hold.horaTitle = (TextView) convertView.findViewById(R.id.horaTitle);
            hold.tiempoTitle = (TextView) convertView.findViewById(R.id.tiempoTitle);
            hold.distanciaTitle = (TextView) convertView.findViewById(R.id.distanciaTitle);

            convertView.setTag(hold);
        }
        else
        {
            hold = (Holder) convertView.getTag();
        }

        // Visibility is set on every bind, not only at position 0. Without this, a view recycled
        // from the first row would keep its header when reused further down the list.
        hold.tituloRow.setVisibility(position == 0 ? View.VISIBLE : View.GONE);

        // Title fonts matter only where the title strip is visible.
        if (position == 0) {
            hold.ordenTitle.setTypeface(AppFonts.getBold(context));
            hold.horaTitle.setTypeface(AppFonts.getBold(context));
            hold.tiempoTitle.setTypeface(AppFonts.getBold(context));
            hold.distanciaTitle.setTypeface(AppFonts.getBold(context));
        }

        // A recycled row is cleared first, so a value missing from this entry shows no other entry's.
        hold.posicion.setText("");
        hold.hora.setText("");
        hold.tiempo.setText("");
        hold.distancia.setText("");

        JSONObject itemData = data[position];
        try {
            // ORDEN and HORA are required. If either is missing, the rest of the row stays empty.
            hold.posicion.setText(itemData.getString("ORDEN"));
            hold.hora.setText(itemData.getString("HORA"));
            // The first row gets "-" in both columns, and TIEMPO and DISTANCIA are not read for it
            // even when present.
            if (position == 0) {
                hold.tiempo.setText("-");
                hold.distancia.setText("-");

            } else {
                // Every other row must carry both keys; a missing TIEMPO also leaves DISTANCIA
                // blank.
                hold.tiempo.setText(itemData.getString("TIEMPO"));
                hold.distancia.setText(itemData.getString("DISTANCIA"));
            }

        } catch (JSONException e) {
            // Errors are only logged; the row is returned with the fields set so far.
            e.printStackTrace();
        }

        hold.posicion.setTypeface(AppFonts.getRegular(context));
        hold.hora.setTypeface(AppFonts.getRegular(context));
        hold.tiempo.setTypeface(AppFonts.getRegular(context));
        hold.distancia.setTypeface(AppFonts.getRegular(context));

        return convertView;
    }

    /**
     * Also holds the title strip, because its visibility changes with the row's position.
     */
    private static class Holder {
        RelativeLayout tituloRow;

        TextView posicion;
        TextView hora;
        TextView tiempo;
        TextView distancia;
        TextView ordenTitle;
        TextView horaTitle;
        TextView tiempoTitle;
        TextView distanciaTitle;
    }
}
