package com.sybetia.dalusi;
import android.view.*;
import com.sybetia.dalusi.activities.HomeActivity;
import org.junit.Test;
public class DbgTest extends AppTestBase {
    static void dump(View v, String ind){ System.out.println(ind+v.getClass().getSimpleName()+" id="+Integer.toHexString(v.getId())+" vis="+v.getVisibility()+" "+(v instanceof android.widget.TextView?((android.widget.TextView)v).getText():""));
      if(v instanceof ViewGroup){ViewGroup g=(ViewGroup)v; for(int i=0;i<g.getChildCount();i++) dump(g.getChildAt(i), ind+"  ");}}
    @Test public void t(){ HomeActivity h = launch(HomeActivity.class, null); idleFor(100); android.widget.TabHost th=(android.widget.TabHost)h.findViewById(android.R.id.tabhost); System.out.println("TW="+th.getTabWidget()+" parent="+th.getTabWidget().getParent()+" count="+th.getTabWidget().getTabCount()+" child="+th.getTabWidget().getChildCount());  }
}
