/*
 * Shows a shop's visitor statistics for a 7, 30 or 90 day range picked with radio buttons: total
 * visitor count, total page views, and a two-series line chart of seven points. onActivityCreated
 * reads the merchant and shop ids from the "USER" preferences, queues the first request, and then
 * binds the views. A successful response replaces counts and pvs, rebuilds the chart item through
 * generateDataLine (which also sets max), and installs a new ChartDataAdapter. selectType records
 * the current range; repeated selections and replies for an outdated range are ignored.
 */
package com.dm.xiaoyuan666.fragment;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.dm.xiaoyuan666.R;
import com.dm.xiaoyuan666.adapter.ChartDataAdapter;
import com.dm.xiaoyuan666.entity.Pv;
import com.dm.xiaoyuan666.entity.RequesJson;
import com.dm.xiaoyuan666.entity.VisitorCount;
import com.dm.xiaoyuan666.notimportant.ChartItem;
import com.dm.xiaoyuan666.notimportant.LineChartItem;
import com.dm.xiaoyuan666.util.PostFormRequest;
import com.dm.xiaoyuan666.util.ResponseListener;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VisitorFragment extends Fragment {
    private TextView all_pv;
    private TextView all_vistor;
    //访客数据listview
    private ListView lv_visitor;
    private RadioGroup rg_data;
    private ChartDataAdapter cda_zhou;
    /**
     * Chart items shared with cda_zhou; cleared when the range changes and filled once per
     * successful response.
     */
    ArrayList<ChartItem> list;
    private String beginTime;
    //用于记录切换点击
    int selectType =1;
    /**
     * Replaced by each parsed response; generateDataLine reads its first 7 entries.
     */
    private ArrayList<VisitorCount> counts=new ArrayList<>();
    /**
     * Created in onActivityCreated, then replaced by each parsed response.
     */
    private ArrayList<Pv> pvs;
    private String allPv;
    private String allVisitorCount;
    private String merchantId;
    private String shopId;
    /**
     * Larger of the two series maxima, truncated to int; set by generateDataLine and handed to
     * LineChartItem.
     */
    private int max;
    private RequestQueue queue;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_visitor,container,false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Utils.init(getActivity());
        pvs=new ArrayList<>();
        list=new ArrayList<ChartItem>();
        //得到shop_id,进行数据请求
        SharedPreferences preferences = getActivity().getSharedPreferences("USER",getActivity().MODE_PRIVATE);
        merchantId = preferences.getString("id", "");
        shopId = preferences.getString("shop_id","");
        queue = Volley.newRequestQueue(getActivity());
        // Sent before initView, but the callbacks run on the main thread only after this method
        // returns, so all_pv and all_vistor are bound by then.
        getMerchantData(selectType);
        initView();
        addListener();
    }
    /**
     * The first call skips the range comparison, because selectType already equals the requested
     * 1.
     */
    Boolean isFist=true;
    private void initView(){
        all_pv = (TextView) getView().findViewById(R.id.all_pv);
        all_vistor= (TextView) getView().findViewById(R.id.all_vistor);
        rg_data = (RadioGroup) getView().findViewById(R.id.rg_data);
        rg_data.setOnCheckedChangeListener(listener);
        lv_visitor = (ListView) getView().findViewById(R.id.lv_visitor);
    }
    private void addListener(){

    }
    RadioGroup.OnCheckedChangeListener listener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Checking the already selected range makes getMerchantData return without a request.
            switch (checkedId){
                case R.id.rb_data_zhou:
                    getMerchantData(1);
                    break;
                case R.id.rb_data_mouth:
                    getMerchantData(2);
                    break;
                case R.id.rb_data_jd:
                    getMerchantData(3);
                    break;
            }
        }
    };
    //访问图表，获取线性数据
    private LineData generateDataLine(int cnt) {
        ArrayList<Entry> e1 = new ArrayList<Entry>();
        int i;
        for (i=0;i<7;i++) {
            e1.add(new Entry(counts.get(i).getVisitor_count(), i));
        }
        LineDataSet d1 = new LineDataSet(e1, "");
        d1.setLineWidth(2.5f);
        d1.setCircleSize(4.5f);
        d1.setColor(Color.rgb(245, 165, 44));
        d1.setCircleColor(Color.rgb(245, 165, 44));
        d1.setCircleColorHole(Color.TRANSPARENT);
        d1.setDrawValues(false);
        ArrayList<Entry> e2 = new ArrayList<Entry>();

        for (i=0;i<7;i++) {
            e2.add(new Entry(pvs.get(i).getPv(), i));
        }
        LineDataSet d2 = new LineDataSet(e2, "");
        d2.setLineWidth(2.5f);
        d2.setCircleSize(4.5f);
        d2.setColor(Color.rgb(249, 33, 56));
        d2.setCircleColor(Color.rgb(249, 33, 56));
        d2.setCircleColorHole(Color.TRANSPARENT);
        d2.setDrawValues(false);
        // The maxima are found by sorting copies ascending and reading index 6. Example: visitor
        // values {4,7,1,3,0,2,6} sort to {0,1,2,3,4,6,7}, giving 7.
        int[] top={0,0,0,0,0,0,0};
        int[] tops={0,0,0,0,0,0,0};
        for (i=0;i<7;i++){
            tops[i]=(int)e1.get(i).getVal();
        }
        for (i=0;i<tops.length-1;i++){
            for (int j=i;j<tops.length;j++){
                if (tops[i] > tops[j]){
                    int temps = tops[j];
                    tops[j] = tops[i];
                    tops[i] = temps;
                }
            }
        }
        for (i=0;i<tops.length;i++){
            System.out.println(tops[i]);
        }
        for (i=0;i<7;i++){
            top[i]=(int)e2.get(i).getVal();
        }
        /**
         * 排序
         */
        for (i=0;i<top.length-1;i++){
            for (int j=i;j<top.length;j++){
                if (top[i] > top[j]){
                    int temp = top[j];
                    top[j] = top[i];
                    top[i] = temp;
                }
            }
        }
        for (i=0;i<top.length;i++){
            System.out.println(top[i]);
        }
        // Example: a page-view maximum of 30 against a visitor maximum of 7 gives max 30.
        if(top[6]>tops[6]){
            max=top[6];
        }else{
            max=tops[6];
        }
        ArrayList<LineDataSet> sets = new ArrayList<LineDataSet>();
        sets.add(d1);
        sets.add(d2);
        LineData cd = new LineData(getDays(), sets);
        return cd;
    }

    /**
     * 生成横轴标签，只显示首尾日期
     *
     * @return 7天内容对应的横轴
     */
    private ArrayList<String> getDays() {

        ArrayList<String> m=new ArrayList<>();
        m.add(beginTime);
        m.add("");
        m.add("");
        m.add("");
        m.add("");
        m.add("");
        m.add(counts.get(6).getTime());
        return m;
    }


    /**
     * 从网络拿数据
     */
    private void getMerchantData(final int type){
        if (isFist){
            isFist=false;
        }else if (selectType==type){
            return;
        }else{
            selectType=type;
            // A non-empty list means a response has already created cda_zhou, so it is set here.
            if (list.size()!=0){
                list.clear();
                cda_zhou.notifyDataSetChanged();
            }
        }
        JSONObject json = new JSONObject();
        try {
            json.put("merchantId",merchantId);
            json.put("type",type);
            json.put("shopId",shopId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //数据参数设定和发送
        Map<String, String> mParams = new HashMap<String, String>();
        // This screen sends "1016" as the code parameter.
        mParams.put("code", "1016");
        mParams.put("json", json.toString());
        String url="http://www.campus-shop.example/index.php/Api/Merchant/index.html";
        //使用PostFormRequest来解析响应发回的json解析
        PostFormRequest request=new PostFormRequest(url, mParams, new ResponseListener<String>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //界面的context：碎片离开后getActivity()为null
                Toast.makeText(all_pv.getContext(), "网络异常", Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onResponse(String response) {
                // A reply for a range the user has since left is discarded.
                if (type != selectType) {
                    return;
                }
                try {
                    JSONObject jsonObject =new JSONObject(response);
                    Log.i("kyy", "response: "+response);
                    int resCode =jsonObject.getInt("resCode");
                    // Any other resCode leaves the totals and chart unchanged.
                    if (resCode==1){
                        String resData=jsonObject.getString("resData");
                        JSONObject obj=new JSONObject(resData);
                        beginTime = obj.getString("beginTime");
                        allVisitorCount = obj.getString("AllVisitorCount");
                        allPv= obj.getString("allPv");
                        all_vistor.setText(allVisitorCount);
                        all_pv.setText(allPv);
                        // Both series are replaced before the chart is rebuilt, so
                        // generateDataLine sees data from the same reply.
                        counts = RequesJson.countPrase(obj.getString("visitorCount"));
                        pvs=RequesJson.pvPrase(obj.getString("pv"));
                        for (int i = 0; i < 1; i++) {
                            // Runs once. max is read after generateDataLine returns, so it already
                            // reflects this reply.
                            list.add(new LineChartItem(generateDataLine(i),getActivity(),max));
                            LineChartItem c=new LineChartItem(generateDataLine(i),getActivity(),max);
                            c.set(max);
                        }
                        // A new adapter over the same list is set for every response.
                        cda_zhou = new ChartDataAdapter(getActivity(), list);
                        lv_visitor.setAdapter(cda_zhou);
                        cda_zhou.notifyDataSetChanged();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(all_pv.getContext(), "网络异常", Toast.LENGTH_SHORT).show();
                }
            }
        });
        queue.add(request);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops processing of this fragment's request queue once the fragment is destroyed.
        queue.stop();
    }
}
