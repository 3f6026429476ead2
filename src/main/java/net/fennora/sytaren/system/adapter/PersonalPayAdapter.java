/*
 * Shows purchasable goods from a WxGoodsResult list, one row per bean, each with a text summary
 * and a buy button. The button starts a payment for that bean's id through the CustomChargeManger
 * singleton. The adapter keeps the list it was given by reference, so changes to that list show on
 * the next bind.
 */
package net.fennora.sytaren.system.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.fennora.sytaren.common.httpapi.response.WxGoodsResult;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.pay.CustomChargeManger;

public class PersonalPayAdapter extends RecyclerView.Adapter<PersonalPayAdapter.ViewHolder> {
    private List<WxGoodsResult.ListBean> mList;
    private LayoutInflater mInflater;
    private Context mContext;

    public PersonalPayAdapter(List<WxGoodsResult.ListBean> mList, Context context) {
        this.mList = mList;
        this.mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(mInflater.inflate(R.layout.item_personal_pay, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        // A null or empty list binds nothing; getItemCount returns 0 in that case anyway.
        if (mList != null && mList.size() > 0) {
            WxGoodsResult.ListBean bean = mList.get(position);
            // Joins id, function name, description, validity date and price into one multi-line
            // label.
            String desc = "商品ID：" + bean.getId() + "\n功能名称：" + bean.getFunction_name() + "\n功能描述" +
                    bean.getDescription() + "\n购买有效期：" + bean.getValidity_date() + "\n商品价格：" + bean.getPrice();
            holder.tvDesc.setText(desc);
            holder.btnBuy.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View view) {
                    // Reads the list at click time, so the id comes from whatever bean is at this
                    // index when the button is pressed.
                    toWeiXinPay(mList.get(position).getId());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        if (mList != null && mList.size() > 0) {
            return mList.size();
        }
        return 0;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvDesc;
        Button btnBuy;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvDesc = itemView.findViewById(R.id.tv_desc);
            btnBuy = itemView.findViewById(R.id.btn_buy);
        }
    }

    /**
     * 购买逻辑
     */
    private void toWeiXinPay(String id) {
        // Passes the row's goods id and this adapter's context to the shared charge manager.
        CustomChargeManger.getInstance().pay(mContext, id, 0, null);
    }


}
