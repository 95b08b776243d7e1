package kr.co.cyroza.gallery.droid.app;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.data.DBAdapter;
import kr.co.cyroza.gallery.droid.data.MusicObject;
import kr.co.cyroza.gallery.droid.music.MusicMainActivity;
import kr.co.cyroza.gallery.droid.ui.IntervalRuler;
import kr.co.cyroza.gallery.droid.ui.MonteDialog;

/**
 * Slideshow settings of one album (interval, effect, options) and its background music,
 * stored in the album and album_music rows that SlideshowActivity reads.
 */
public class AlbumSettingActivity extends SherlockActivity {

    private static final String TAG = "AlbumSettingActivity";

    /** option bits: memo, location, tags, repeat, stop by tapping (see SlideshowFragment) */
    private static final int[] OPTION_BITS = {1, 2, 4, 8, 0x10};
    private static final int[] OPTION_IDS = {R.id.option_memo, R.id.option_location, R.id.option_tags,
            R.id.option_repeat, R.id.option_stop_by_tapping};

    private DBAdapter mDBAdapter;
    private long mAlbumId;
    private int mInterval, mEffect, mOptions, mSelEffect;

    private IntervalRuler mRuler;
    private TextView mIntervalValue, mEffectValue, mMusicCount, mMusicList;
    private ArrayList<MusicObject> mMusic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_Basic_Detail);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album_setting);

        mAlbumId = getIntent().getLongExtra("EXTRA_ALBUM_ID", -1);
        mDBAdapter = new DBAdapter(this);
        mDBAdapter.open();

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.action_album_setting);
        actionBar.setIcon(R.drawable.icon_title_albumsetting);

        Cursor cursor = mDBAdapter.select("album", new String[]{"name", "interval", "effect", "options"},
                "_id=?", new String[]{String.valueOf(mAlbumId)}, null, null, null, null);
        if (cursor.moveToNext()) {
            actionBar.setSubtitle(cursor.getString(0));
            mInterval = cursor.getInt(1);
            mEffect = cursor.getInt(2);
            mOptions = cursor.getInt(3);
        }
        mDBAdapter.closeCursor(cursor);

        mRuler = (IntervalRuler) findViewById(R.id.interval_ruler);
        mIntervalValue = (TextView) findViewById(R.id.interval_value);
        mEffectValue = (TextView) findViewById(R.id.effect_value);
        mMusicCount = (TextView) findViewById(R.id.music_count);
        mMusicList = (TextView) findViewById(R.id.music_list);

        SeekBar seekBar = (SeekBar) findViewById(R.id.interval_seekbar);
        seekBar.setMax(getResources().getIntArray(R.array.slideshow_interval).length - 1);
        seekBar.setProgress(mInterval);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mInterval = progress;
                showInterval();
                save();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        showInterval();

        mEffectValue.setText(getResources().getStringArray(R.array.slideshow_effects)[mEffect]);
        findViewById(R.id.effect_row).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectEffect();
            }
        });

        for (int i = 0; i < OPTION_IDS.length; i++) {
            final int bit = OPTION_BITS[i];
            CheckBox check = (CheckBox) findViewById(OPTION_IDS[i]);
            check.setChecked((mOptions & bit) != 0);
            check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    mOptions = isChecked ? mOptions | bit : mOptions & ~bit;
                    save();
                }
            });
        }

        findViewById(R.id.music_row).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(AlbumSettingActivity.this, MusicMainActivity.class);
                intent.putExtra("EXTRA_ALBUM_ID", mAlbumId);
                intent.putParcelableArrayListExtra("EXTRA_MUSIC_LIST", mMusic);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // MusicMainActivity writes album_music itself: show what it holds now
        mMusic = MusicObject.getAlbumMusicList(this, mDBAdapter, mAlbumId);
        StringBuilder titles = new StringBuilder();
        if (mMusic != null) {
            for (MusicObject music : mMusic) {
                if (titles.length() > 0) titles.append('\n');
                titles.append(music.title);
            }
        }
        mMusicCount.setText(getString(R.string.music_selected_info, String.valueOf(mMusic == null ? 0 : mMusic.size())));
        mMusicList.setText(titles);
    }

    private void showInterval() {
        mRuler.setInterval(mInterval);
        mIntervalValue.setText(getResources().getStringArray(R.array.slideshow_interval_setting)[mInterval]);
    }

    private void selectEffect() {
        mSelEffect = mEffect;
        MonteDialog dialog = new MonteDialog(this);
        dialog.setTitle(R.string.setting_effect);
        dialog.setSingleChoiceItems(getResources().getStringArray(R.array.slideshow_effects), mEffect,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mSelEffect = which;
                    }
                });
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mEffect = mSelEffect;
                mEffectValue.setText(getResources().getStringArray(R.array.slideshow_effects)[mEffect]);
                save();
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void save() {
        ContentValues values = new ContentValues();
        values.put("interval", mInterval);
        values.put("effect", mEffect);
        values.put("options", mOptions);
        mDBAdapter.update("album", values, "_id=?", new String[]{String.valueOf(mAlbumId)});
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDBAdapter.close();
    }
}
