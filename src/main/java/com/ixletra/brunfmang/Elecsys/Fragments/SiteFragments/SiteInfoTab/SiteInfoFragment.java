/*
 * Loads a site's info from the API and shows it as sectioned rows in a RecyclerView. onCreateView
 * reads the SITEID argument and starts GetSiteInfoData. That task fetches the response text on a
 * background thread, then on the main thread parses it into display rows, inserts section headers
 * and installs a SiteInfoTabAdapter. Once that adapter exists, onResume rebinds its rows and asks
 * the hosting SiteActivity to refresh.
 */
package com.ixletra.brunfmang.Elecsys.Fragments.SiteFragments.SiteInfoTab;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixletra.brunfmang.Elecsys.Activities.SiteActivities.SiteActivity;
import com.ixletra.brunfmang.Elecsys.Data.ApiData;
import com.ixletra.brunfmang.Elecsys.Fragments.SiteFragments.SiteInfoTab.Adapters.SiteInfoTabAdapter;
import com.ixletra.brunfmang.Elecsys.Fragments.SiteFragments.SiteInfoTab.Models.DisplaySiteInfoModel;
import com.ixletra.brunfmang.Elecsys.Fragments.SiteFragments.SiteInfoTab.Models.SiteInfoModel;
import com.ixletra.brunfmang.watchdogpc.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import com.nostra13.universalimageloader.utils.IoUtils;

public class SiteInfoFragment extends Fragment implements View.OnClickListener {
    private View view = null;
    private RecyclerView recyclerView;
    private SiteInfoTabAdapter mAdapter;
    private Context context;
    private String siteSysId;
    private ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.site_info_fragment_layout,container,false);

        recyclerView = view.findViewById(R.id.recyclerView);
        progressBar = view.findViewById(R.id.progressBar);

        // The application context is passed on to the task and the adapter; SiteInfoTabAdapter
        // swaps in its parent view's context when it creates rows.
        context = getActivity().getApplicationContext();

        // If the SITEID key is missing, siteSysId is null and is sent as the text "null" in the
        // request query.
        siteSysId = getArguments().getString("SITEID");

        // The load starts on every view creation, so each new view sends a fresh request.
        new GetSiteInfoData(context,siteSysId).execute();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        view = null;
    }

    /**
     * Keeps its own copies of the context and site id, and stores the response text in
     * siteInfoString for onPostExecute to read.
     */
    private class GetSiteInfoData extends AsyncTask<Void,Void,Void>{
        private String siteInfoString;
        private InputStream inputStream;
        private Context context;
        private String siteSysId;
        private ApiData apiData;

        public GetSiteInfoData(Context context,String siteSysId){
            this.context = context;
            this.siteSysId = siteSysId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // ApiData is created on the main thread before doInBackground uses it to build the
            // request and set its headers.
            apiData = new ApiData();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            DefaultHttpClient httpclient = new DefaultHttpClient(new BasicHttpParams());
            // Builds a GET for Site/GetSiteInfo with the site id as a query parameter;
            // setRequestHeaderGet then adds the request headers using the context.
            HttpGet get = apiData.genericRequestString("Site/GetSiteInfo?SiteSysId="+siteSysId);
            apiData.setRequestHeaderGet(context,true,get);
            HttpResponse response;

            // Failures are only printed. siteInfoString then stays null, and onPostExecute shows
            // an error instead of parsing it.
            try{
                //Do Http request and response
                response = httpclient.execute(get);

                HttpEntity entity = response.getEntity();
                inputStream = entity.getContent();

                //Read entire response string
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream,"UTF-8"),8);
                StringBuilder sb = new StringBuilder();

                String line = null;
                while((line = reader.readLine()) != null){
                    sb.append(line + "\n");
                }
                reader.close();
                siteInfoString = sb.toString();

                //Close InputStream
                inputStream.close();

            } catch(UnsupportedEncodingException e){
                e.printStackTrace();
            } catch(ClientProtocolException e){
                e.printStackTrace();
            } catch(IOException e){
                e.printStackTrace();
            } finally {
                // Runs after success or failure, closing the stream a second time on success and
                // shutting down the client created for this one request.
                IoUtils.closeSilently(inputStream);
                httpclient.getConnectionManager().shutdown();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (siteInfoString == null){
                progressBar.setVisibility(View.GONE);
                Toast.makeText(context,"Unable to load site info",Toast.LENGTH_LONG).show();
                return;
            }

            // The text is parsed into models, section-title entries are inserted, and the result
            // is mapped to display rows; the raw text also goes to the adapter for the edit
            // screen.
            ArrayList<SiteInfoModel> siteInfoModel = new SiteInfoModel().setup(siteInfoString,true);

            ArrayList<SiteInfoModel> updatedList = new SiteInfoModel().addTitleSectionHeaders(siteInfoModel);
            ArrayList<DisplaySiteInfoModel> displaySiteInfoModels = new DisplaySiteInfoModel().setup(updatedList);

            // Bundle.getBoolean returns false when IsUnitInfoEditable is missing, which keeps the
            // edit pen hidden.
            mAdapter = new SiteInfoTabAdapter(siteInfoString,displaySiteInfoModels,context,getArguments().getString("SITENAME"),siteSysId,getArguments().getBoolean("IsUnitInfoEditable"));
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(mAdapter);
            // The progress bar is hidden here, after a load completes or fails.
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onResume() {
        super.onResume();

        // mAdapter is null until the first successful load, so a resume before then does nothing;
        // after it, rows are rebound without a new request and SiteActivity's refreshFunc runs,
        // which requires the host activity to be a SiteActivity.
        if (mAdapter != null){
            mAdapter.notifyDataSetChanged();
            ((SiteActivity)getActivity()).refreshFunc();
        }
    }
}
