/*
 * Records which classes carry @Inject on fields or constructors, and which type names the injector
 * may need to bind, as fixed tables the injector can read. The field and constructor methods each
 * fetch or create the inner map stored under the annotation's full name in the caller's map, then
 * put one set per injecting class. The injection-point set lists every class that appears in
 * either table. The bindable set adds type names plus the fragment manager types the runtime
 * reports. Methods get no entries.
 */
import com.google.inject.AnnotationDatabase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import roboguice.fragment.FragmentUtil;

public class AnnotationDatabaseImpl extends AnnotationDatabase {
    @Override
    public void fillAnnotationClassesAndFieldsNames(HashMap<String, Map<String, Set<String>>> mapAnnotationToMapClassWithInjectionNameToFieldSet) { 
        Map<String, Set<String>> mapClassWithInjectionNameToFieldSet;

        { // Key: com.google.inject.Inject
            String annotationClassName = "com.google.inject.Inject";
            // Reuses an inner map already stored under this annotation, so entries from other
            // sources are kept. Only when none exists is a new one created and registered, which
            // keeps it reachable from the caller's map after this method returns.
            mapClassWithInjectionNameToFieldSet = mapAnnotationToMapClassWithInjectionNameToFieldSet.get(annotationClassName);
            if (mapClassWithInjectionNameToFieldSet == null) {
                mapClassWithInjectionNameToFieldSet = new HashMap<String, Set<String>>();
                mapAnnotationToMapClassWithInjectionNameToFieldSet.put(annotationClassName, mapClassWithInjectionNameToFieldSet);
            }
            { // Key: com.midavel.android.AppActivity
                String injectionClassName = "com.midavel.android.AppActivity";
                Set<String> fieldNameSet = new HashSet<String>();
                fieldNameSet.add("mPref");
                // put replaces any field set already stored for this class rather than merging
                // into it, so each class's list here must be complete on its own.
                mapClassWithInjectionNameToFieldSet.put(injectionClassName, fieldNameSet);
            }
            { // Key: com.midavel.android.context.SliderContext
                String injectionClassName = "com.midavel.android.context.SliderContext";
                Set<String> fieldNameSet = new HashSet<String>();
                fieldNameSet.add("mPassVarConroller");
                fieldNameSet.add("mJsSelectPickerController");
                fieldNameSet.add("mEventManager");
                fieldNameSet.add("drawerController");
                fieldNameSet.add("mPref");
                fieldNameSet.add("mApp");
                fieldNameSet.add("mAppStarter");
                fieldNameSet.add("mGalleryController");
                fieldNameSet.add("mActionBarController");
                mapClassWithInjectionNameToFieldSet.put(injectionClassName, fieldNameSet);
            }
            { // Key: com.midavel.android.controllers.Controller
                String injectionClassName = "com.midavel.android.controllers.Controller";
                Set<String> fieldNameSet = new HashSet<String>();
                fieldNameSet.add("mEventManager");
                fieldNameSet.add("mActivity");
                fieldNameSet.add("mPref");
                fieldNameSet.add("mFragments");
                mapClassWithInjectionNameToFieldSet.put(injectionClassName, fieldNameSet);
            }
        } // Key: com.google.inject.Inject
    }

    @Override
    public void fillAnnotationClassesAndMethods(HashMap<String, Map<String, Set<String>>> mapAnnotationToMapClassWithInjectionNameToMethodsSet) { 
    }

    @Override
    public void fillAnnotationClassesAndConstructors(HashMap<String, Map<String, Set<String>>> mapAnnotationToMapClassWithInjectionNameToConstructorsSet) { 
        Map<String, Set<String>> mapClassWithInjectionNameToConstructorSet;

        { // Key: com.google.inject.Inject
            String annotationClassName = "com.google.inject.Inject";
            mapClassWithInjectionNameToConstructorSet = mapAnnotationToMapClassWithInjectionNameToConstructorsSet.get(annotationClassName);
            if (mapClassWithInjectionNameToConstructorSet == null) {
                mapClassWithInjectionNameToConstructorSet = new HashMap<String, Set<String>>();
                mapAnnotationToMapClassWithInjectionNameToConstructorsSet.put(annotationClassName, mapClassWithInjectionNameToConstructorSet);
            }
            { // Key: com.midavel.android.Pref
                String injectionClassName = "com.midavel.android.Pref";
                Set<String> constructorSet = new HashSet<String>();
                // Each constructor is encoded as "<init>" followed by a colon and its parameter
                // type names; this one takes a single android.content.Context.
                constructorSet.add("<init>:android.content.Context");
                mapClassWithInjectionNameToConstructorSet.put(injectionClassName, constructorSet);
            }
        } // Key: com.google.inject.Inject
    }

    @Override
    public void fillClassesContainingInjectionPointSet(HashSet<String> classesContainingInjectionPointsSet) { 
        // Equals the union of class keys from the field table (three classes) and the constructor
        // table (one class); keep it in step when a class is added to or dropped from either
        // table.
        classesContainingInjectionPointsSet.add("com.midavel.android.AppActivity");
        classesContainingInjectionPointsSet.add("com.midavel.android.Pref");
        classesContainingInjectionPointsSet.add("com.midavel.android.context.SliderContext");
        classesContainingInjectionPointsSet.add("com.midavel.android.controllers.Controller");
    }
    
    @Override
    public void fillBindableClasses(HashSet<String> injectedClasses) { 
        // Fully qualified type names go into the caller's set, so names already present, or a
        // repeated call, leave it unchanged.
        injectedClasses.add("roboguice.event.EventManager");
        injectedClasses.add("android.content.Context");
        injectedClasses.add("com.midavel.android.Pref");
        injectedClasses.add("com.midavel.android.controllers.ActionBarController");
        injectedClasses.add("com.midavel.android.app.AppStarter");
        injectedClasses.add("com.midavel.android.controllers.JsSelectPickerController");
        injectedClasses.add("com.midavel.android.controllers.DrawerLayoutController");
        injectedClasses.add("com.midavel.android.fragments.Fragments");
        injectedClasses.add("com.midavel.android.App");
        injectedClasses.add("com.midavel.android.controllers.PassVarConroller");
        injectedClasses.add("android.app.Activity");
        injectedClasses.add("com.midavel.android.controllers.GalleryController");
        
        // Each fragment manager type is added only when its FragmentUtil flag is true, so both,
        // one or neither may appear.
        if (FragmentUtil.hasNative)
            injectedClasses.add("android.app.FragmentManager");
        
        if (FragmentUtil.hasSupport)
            injectedClasses.add("android.support.v4.app.FragmentManager");
    }    
}
