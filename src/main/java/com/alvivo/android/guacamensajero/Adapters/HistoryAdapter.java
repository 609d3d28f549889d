/*
 * Renders one row per JSON object, showing its PAGO, FECHA, TIEMPO and DISTANCIA fields with bold
 * titles and regular values. One constructor binds a real array to row_history. The other builds a
 * single placeholder row from row_history_empty, and the isEmpty flag it sets makes getView skip
 * all binding. Real rows are recycled through a Holder kept in each view's tag, so view lookups
 * run once per inflated view.
 */
package com.alvivo.android.guacamensajero.Adapters;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alvivo.android.guacamensajero.R;
import com.alvivo.android.guacamensajero.Utils.AppFonts;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryAdapter extends ArrayAdapter<JSONObject> {
    Activity context;
    int layoutResourceId;
    /**
     * getCount returns this array's length, so each entry gives exactly one row.
     */
    JSONObject data[];
    boolean isEmpty;

    public HistoryAdapter(Activity context, JSONObject[] data) {

        super(context,R.layout.row_history,data);
        this.context = context;
        this.data = data;
        isEmpty = false;
        layoutResourceId = R.layout.row_history;
    }

    /**
     * The one-slot array makes getCount return 1, so the list shows a single row drawn from
     * row_history_empty.
     */
    public HistoryAdapter(Activity context) {
        super(context,R.layout.row_history_empty,new JSONObject[1]);
        this.context = context;
        data = new JSONObject[1];
        isEmpty = true;
        layoutResourceId = R.layout.row_history_empty;
    }

    @Override
    public int getCount() {
        return data.length;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        LayoutInflater inflater = context.getLayoutInflater();

        // The placeholder row has no Holder and no data, so it is inflated fresh on each call and
        // convertView is ignored.
        if (isEmpty) {
            return inflater.inflate(layoutResourceId, parent, false);
        }

        Holder hold;
        // Only a newly inflated view has its TextViews looked up; a recycled view already carries
        // its Holder in the tag set below.
        if(convertView == null)
        {
            convertView = inflater.inflate(layoutResourceId, parent, false);
            hold = new Holder();

            hold.pago = (TextView) convertView.findViewById(R.id.pagoLabel);
            hold.hora = (TextView) convertView.findViewById(R.id.horaLabel);
            hold.tiempo = (TextView) convertView.findViewById(R.id.tiempoLabel);
            hold.distancia = (TextView) convertView.findViewById(R.id.distanciaLabel);

            hold.pagoTitle = (TextView) convertView.findViewById(R.id.pagoTitle);
            hold.horaTitle = (TextView) convertView.findViewById(R.id.horaTitle);
            hold.tiempoTitle = (TextView) convertView.findViewById(R.id.tiempoTitle);
            hold.distanciaTitle = (TextView) convertView.findViewById(R.id.distanciaTitle);

            convertView.setTag(hold);
        }
        else
        {
            hold = (Holder) convertView.getTag();
        }

        hold.pagoTitle.setTypeface(AppFonts.getBold(context));
        hold.horaTitle.setTypeface(AppFonts.getBold(context));
        hold.tiempoTitle.setTypeface(AppFonts.getBold(context));
        hold.distanciaTitle.setTypeface(AppFonts.getBold(context));

        // A recycled row is cleared first, so a value missing from this entry shows no other entry's.
        hold.pago.setText("");
        hold.hora.setText("");
        hold.tiempo.setText("");
        hold.distancia.setText("");

        JSONObject itemData = data[position];
        try {

            // PAGO is read first; if it is missing or not an int, the JSONException skips FECHA,
            // TIEMPO and DISTANCIA too, leaving them blank.
            int pago = itemData.getInt("PAGO");
            // Locale.US fixes the grouping separator to a comma and the pattern groups digits by
            // three, so 1500000 is shown as "₡1,500,000".
            DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(Locale.US);
            formatter.applyPattern("#,###,###,###");

            hold.pago.setText(String.format("₡%s", formatter.format(pago)));
            hold.hora.setText(itemData.getString("FECHA"));
            hold.tiempo.setText(itemData.getString("TIEMPO"));
            hold.distancia.setText(itemData.getString("DISTANCIA"));

        } catch (JSONException e) {
            // A malformed entry is only logged; the row is still returned with whatever fields
            // were set before the failure.
            e.printStackTrace();
        }

        hold.pago.setTypeface(AppFonts.getRegular(context));
        hold.hora.setTypeface(AppFonts.getRegular(context));
        hold.tiempo.setTypeface(AppFonts.getRegular(context));
        hold.distancia.setTypeface(AppFonts.getRegular(context));

        return convertView;
    }

    /**
     * Caches the row's views so that recycled rows skip findViewById.
     */
    private static class Holder {
        TextView pago;
        TextView hora;
        TextView tiempo;
        TextView distancia;
        TextView pagoTitle;
        TextView horaTitle;
        TextView tiempoTitle;
        TextView distanciaTitle;
    }
}
