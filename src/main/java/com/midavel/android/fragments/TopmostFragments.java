/*
 * Keeps one cached fragment per class and shows it over the app's top-most view group, or hides
 * it. Fragments are created on first use through their no-argument constructors. Fragment
 * transactions run through AppActivity.runForegroundAction.
 */
package com.midavel.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;

import com.midavel.android.AppActivity;
import com.midavel.android.Utils;
import com.midavel.android.web.WebView;
import com.midavel.android.web.WebViewFragment;
import com.googlecode.totallylazy.Option;

import java.util.HashMap;

public class TopmostFragments {

  private static final HashMap<Class, Fragment> instances = new HashMap<>();

  /**
   * Passing null args keeps whatever arguments the fragment already has.
   */
  public static void show(Class klass) {
    show(klass, null);
  }
  
  public static void show(Class klass, Bundle args) {
    // The fragment is hidden first, and a failed instantiation is printed, ending the call without
    // showing anything.
    hide(klass);
    final Fragment fragment;
    try {
      synchronized(instances) {
        // A failed instantiation propagates to the catch below
        fragment = Option.option(instances.get(klass)).getOrElse(() -> (Fragment) klass.newInstance());
        instances.put(klass, fragment);
      }
    } catch (Exception e) {
      e.printStackTrace();
      return;
    }

    if (fragment != null) {
      if (args != null) {
        Bundle current = fragment.getArguments();
        if (current != null) {
          // An existing bundle is emptied and refilled, so the fragment keeps the same Bundle
          // object.
          current.clear();
          current.putAll(args);
        } else {
          fragment.setArguments(args);
        }
      }
      if (fragment instanceof WebViewFragment) {
        final WebView web = ((WebViewFragment)fragment).getWeb();
        if (web != null) {
          // A web-view fragment reloads its page each time it is shown.
          web.reload();
        }
      }
      AppActivity.instance.runForegroundAction(() -> {
        FragmentManager fm = AppActivity.instance.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        int id = fragment.getId();
        // The lookup by id or tag tells whether the fragment is already added. It is added to the
        // top-most view group only the first time.
        Fragment f = (id != 0) ? fm.findFragmentById(id) : fm.findFragmentByTag(fragment.getTag());
        if (f == null) {
          ViewGroup vg = Utils.getAppTopMostViewGroup();
          ft.add(vg.getId(), fragment);
        }
        ft.show(fragment).commit();
      });

    }
  }

  public static void hide(Class klass) {
    final Fragment fragment;
    synchronized(instances) {
      fragment = instances.get(klass);
    }
    if (fragment != null) {
      AppActivity.instance.runForegroundAction(() -> {
        FragmentManager fm = AppActivity.instance.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.hide(fragment).commit();
      });
    }
  }

  public static boolean isShowing(Class klass) {
    // This read is not synchronized on instances, unlike show and hide.
    final Fragment fragment = instances.get(klass);
    return fragment != null && fragment.isVisible();
  }

}
