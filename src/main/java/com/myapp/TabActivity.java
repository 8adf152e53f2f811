/*
 * Hosts four tab fragments in one container and switches between them with hide and show. Each
 * fragment stays in memory with its state once added. Fragments are added only when first
 * selected, tagged with their index as a string. After a recreation, initFragments uses those tags
 * to recover the restored instances and the visible tab. Bottom-navigation taps and the
 * "fragment_index" intent extra both go through switchFragment, which keeps mCurrentIndex in step.
 * onCreate must call initFragments first, because the navigation listener and the intent handler
 * both index into mFragments.
 */
package com.myapp;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.myapp.fragment.ArticleFragment;
import com.myapp.fragment.HomeFragment;
import com.myapp.fragment.MineFragment;
import com.myapp.fragment.SoftwareFragment;

public class TabActivity extends FragmentActivity {
    /**
     * Order matches both the bottom navigation item order and the string tags "0" to "3".
     */
    public Fragment[] mFragments;      // 保存所有Fragment
    /**
     * Starts at 0 to match homeFragment, which initFragments adds right away. The other fragments
     * are added only when first selected. After a recreation initFragments sets the restored tab.
     */
    private int mCurrentIndex = 0;     // 当前显示的Fragment索引
    
    // Fragment实例
    private HomeFragment homeFragment;
    private SoftwareFragment softwareFragment;
    private ArticleFragment articleFragment;
    private MineFragment mineFragment;
    
    // 底部导航栏
    private BottomNavigationView bottomNavigationView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab);
        
        // 初始化Fragment
        initFragments();
        
        // 初始化底部导航
        initBottomNavigation();
        
        // 处理Intent中的Fragment索引参数
        handleFragmentIntent();
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes handleFragmentIntent read the new extra instead of the
        // one that launched the activity.
        setIntent(intent);
        handleFragmentIntent();
    }
    
    /**
     * 处理Fragment索引Intent参数
     */
    private void handleFragmentIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means the extra is absent. Values outside 0 to 3 are ignored. For example,
            // fragment_index=2 switches to the article tab.
            int fragmentIndex = intent.getIntExtra("fragment_index", -1);
            // 如果提供了Fragment索引且有效，切换到对应的Fragment
            if (fragmentIndex >= 0 && fragmentIndex < mFragments.length) {
                // Switching happens before the navigation is updated. Its setSelectedItemId then
                // runs the selection listener, which calls switchFragment with the same index and
                // returns early.
                switchFragment(fragmentIndex);
                // 同步更新底部导航栏选中状态
                updateBottomNavigationSelection(fragmentIndex);
            }
        }
    }
    
    /**
     * 初始化所有Fragment实例
     */
    private void initFragments() {
        // 创建所有Fragment实例
        homeFragment = new HomeFragment();
        softwareFragment = new SoftwareFragment();
        articleFragment = new ArticleFragment();
        mineFragment = new MineFragment();
        
        // 添加到Fragment数组
        mFragments = new Fragment[] {
            homeFragment,
            softwareFragment,
            articleFragment,
            mineFragment
        };
        
        // After the activity is recreated, the fragment manager has restored the fragments added
        // before under their index tags. Those take the place of the fresh instances, and the one
        // that is not hidden is the current tab.
        for (int i = 0; i < mFragments.length; i++) {
            // The tags match those given by switchFragment and the first add below. On a fresh
            // start every lookup returns null.
            Fragment restored = getSupportFragmentManager().findFragmentByTag(String.valueOf(i));
            if (restored != null) {
                mFragments[i] = restored;
                // Only the restored fragment that is not hidden becomes the current index.
                if (!restored.isHidden()) mCurrentIndex = i;
            }
        }
        
        // 默认添加第一个Fragment
        if (!mFragments[0].isAdded()) {
            // Runs only when no fragment 0 was restored. In that case mFragments[0] is still
            // homeFragment.
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_container, homeFragment, "0")
                      .commit();
        }
    }
    
    /**
     * 初始化底部导航栏
     */
    private void initBottomNavigation() {
        bottomNavigationView = findViewById(R.id.bottom_navigation);
        
        // Maps menu ids to fragment indexes. Returning true marks the item selected; an unknown id
        // returns false and leaves the selection as it was.
        bottomNavigationView.setOnNavigationItemSelectedListener(item -> {
            int itemId = item.getItemId();
            
            if (itemId == R.id.navigation_home) {
                switchFragment(0);
                return true;
            } else if (itemId == R.id.navigation_software) {
                switchFragment(1);
                return true;
            } else if (itemId == R.id.navigation_article) {
                switchFragment(2);
                return true;
            } else if (itemId == R.id.navigation_mine) {
                switchFragment(3);
                return true;
            }
            
            return false;
        });
    }
    
    /**
     * 切换Fragment
     * @param index Fragment索引
     */
    public void switchFragment(int index) {
        // 如果切换的就是当前Fragment，则不处理
        if (mCurrentIndex == index) {
            // Also absorbs the second call that setSelectedItemId causes in handleFragmentIntent.
            return;
        }
        
        // One transaction hides the old tab and shows or adds the new one, so both change
        // together.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        
        // 隐藏当前Fragment
        transaction.hide(mFragments[mCurrentIndex]);
        
        // 如果目标Fragment已经添加，则显示；否则添加并显示
        if (mFragments[index].isAdded()) {
            transaction.show(mFragments[index]);
        } else {
            // This tag is what initFragments looks up to recover the fragment after a recreation.
            transaction.add(R.id.fragment_container, mFragments[index], String.valueOf(index));
        }
        
        // commit schedules the transaction; mCurrentIndex is updated right away, before the
        // transaction runs.
        transaction.commit();
        
        // 更新当前索引
        mCurrentIndex = index;
    }
    
    /**
     * 更新底部导航栏选中状态
     * @param index Fragment索引
     */
    private void updateBottomNavigationSelection(int index) {
        // Indexes outside 0 to 3 match no case and leave the selection unchanged.
        switch (index) {
            case 0:
                bottomNavigationView.setSelectedItemId(R.id.navigation_home);
                break;
            case 1:
                bottomNavigationView.setSelectedItemId(R.id.navigation_software);
                break;
            case 2:
                bottomNavigationView.setSelectedItemId(R.id.navigation_article);
                break;
            case 3:
                bottomNavigationView.setSelectedItemId(R.id.navigation_mine);
                break;
        }
    }
}
