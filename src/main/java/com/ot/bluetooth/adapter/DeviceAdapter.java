/*
 * Lists the stored devices, one row (item_device) each: name, type name, and the live reading
 * with its unit, temperature and battery. Readings come from BaseUtils.usbDeviceDataMap on a wired
 * connection and from TaskService.deviceDataMap otherwise, keyed by the device's MAC; a device
 * without a reading yet shows "--". The adapter reads the list it was given, so the caller
 * changes that list and calls notifyDataSetChanged, which also refreshes the readings.
 */
package com.ot.bluetooth.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ot.apapter.BaseRecyclerViewAdapter;
import com.ot.bluetooth.service.TaskService;
import com.ot.common.bean.DeviceType;
import com.ot.common.bean.data.DeviceDataBean;
import com.ot.common.consts.ConnectWay;
import com.ot.common.db.model.DeviceModel;
import com.ot.common.utils.BaseUtils;
import com.ot.common.utils.TemperatureUtils;
import com.ot.common.utils.TypeUtils;
import com.ot.oem.iletx.R;

import java.util.List;
import java.util.Map;

public class DeviceAdapter extends BaseRecyclerViewAdapter<DeviceAdapter.ViewHolder> {

    private static final String NONE = "--";

    private final LayoutInflater inflater;
    private final List<DeviceModel> deviceList;

    public DeviceAdapter(Context context, List<DeviceModel> deviceList) {
        this.inflater = LayoutInflater.from(context);
        this.deviceList = deviceList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_device, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                    onItemClickListener.onItemClick(position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        DeviceModel device = deviceList.get(position);
        holder.nameTextView.setText(device.getName());

        DeviceType deviceType = TypeUtils.getType(device.getType());
        holder.typeTextView.setText(deviceType == null ? "" : deviceType.getName());
        holder.unitTextView.setText(deviceType == null ? "" : deviceType.getUnit());

        // The maps are concurrent hash maps, which reject a null key.
        Map<String, DeviceDataBean> dataMap = BaseUtils.connectWay == ConnectWay.WIFRED
                ? BaseUtils.usbDeviceDataMap : TaskService.deviceDataMap;
        DeviceDataBean bean = device.getMac() == null ? null : dataMap.get(device.getMac());

        // updateTime stays 0 until the first reading arrives.
        if (bean == null || bean.getUpdateTime() == 0) {
            holder.dataTextView.setText(NONE);
            holder.tempTextView.setText(NONE);
            holder.battleTextView.setText(NONE);
        } else {
            holder.dataTextView.setText(BaseUtils.getFormatData(bean.getData(), bean.getDecimalCount()));
            holder.tempTextView.setText(TemperatureUtils.getTempStr(bean.getTemperature()));
            holder.battleTextView.setText(bean.getBattle() + "%");
        }
    }

    @Override
    public int getItemCount() {
        return deviceList == null ? 0 : deviceList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView nameTextView;
        final TextView typeTextView;
        final TextView dataTextView;
        final TextView unitTextView;
        final TextView tempTextView;
        final TextView battleTextView;

        ViewHolder(View itemView) {
            super(itemView);
            nameTextView = itemView.findViewById(R.id.tv_name);
            typeTextView = itemView.findViewById(R.id.tv_type);
            dataTextView = itemView.findViewById(R.id.tv_main_data);
            unitTextView = itemView.findViewById(R.id.tv_data_unit);
            tempTextView = itemView.findViewById(R.id.tv_temp);
            battleTextView = itemView.findViewById(R.id.tv_none_battle);
        }
    }
}
