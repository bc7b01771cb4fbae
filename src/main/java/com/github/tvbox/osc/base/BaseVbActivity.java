package com.github.tvbox.osc.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.reflect.ParameterizedType;

/**
 * Activity whose layout comes from a view binding class VB: VB.inflate(LayoutInflater) is called
 * on the class named in the subclass's type argument, its root becomes the content view, then
 * init() runs.
 */
public abstract class BaseVbActivity<VB> extends AppCompatActivity {
    protected VB mBinding;
    protected Context mContext;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        try {
            Class<?> vbClass = (Class<?>) ((ParameterizedType) getClass().getGenericSuperclass())
                    .getActualTypeArguments()[0];
            mBinding = (VB) vbClass.getMethod("inflate", LayoutInflater.class).invoke(null, getLayoutInflater());
            setContentView((View) vbClass.getMethod("getRoot").invoke(mBinding));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot inflate the view binding of " + getClass().getName(), e);
        }
        init();
    }

    protected abstract void init();
}
