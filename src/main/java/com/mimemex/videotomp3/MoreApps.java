/*
 * Shows the entries in adClass.arrayListMoreApps as a three-column grid and offers two ways out.
 * Exit finishes this screen; Cancel reopens DashboardScreen and then finishes.
 */
package com.mimemex.videotomp3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

public class MoreApps extends Activity implements View.OnClickListener {

    TextView txtCancel, txtExit;
    moreAppAdp moreappAdp;
    RecyclerView rcMoreApps;
    RecyclerView.LayoutManager mLayoutManager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.moreapps);
        txtExit=(TextView)findViewById(R.id.txtExit);
        txtExit.setOnClickListener(this);
        txtCancel=(TextView)findViewById(R.id.txtCancel);
        txtCancel.setOnClickListener(this);
        rcMoreApps=(RecyclerView)findViewById(R.id.rcMoreApps);
        moreappAdp = new moreAppAdp(this, adClass.arrayListMoreApps);
        mLayoutManager = new GridLayoutManager(this, 3);
        rcMoreApps.setLayoutManager(mLayoutManager);
        rcMoreApps.setItemAnimator(new DefaultItemAnimator());
        rcMoreApps.setAdapter(moreappAdp);
    }
    /**
     * The empty body swallows the back press, so only the two buttons leave this screen.
     */
    @Override
    public void onBackPressed() {


    }

    @Override
    public void onClick(View view) {
        switch(view.getId())
        {
            case R.id.txtExit:
                finish();
                break;
            case R.id.txtCancel:
                // A new DashboardScreen is started because the dashboard finished itself before
                // opening this screen.
                startActivity(new Intent(this,DashboardScreen.class));
                finish();
                break;
        }

    }
}
