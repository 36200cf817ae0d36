/*
 * Static navigation for the editor screens. Each open* method builds a fragment, packs exit flags
 * and a preview mode into a Bundle, and hands it to commitFragment, which adds or replaces it in
 * R.id.sky_eraser_fragment_container. A back-stack entry can be named firstFragmentTag, and
 * popToFirstFragment pops back through that named entry. The launch* methods are public entry
 * points forwarding to open* methods, and boolean parameters are passed on by position, so each
 * method's effect is traced below.
 */
package app.ui2;

import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.landscape.edit.CropFragment;
import app.landscape.edit.EditorPreviewFragment;
import app.landscape.edit.EraseChoiceFragment;
import app.landscape.edit.HorizonLevelFragment;
import app.landscape.edit.NewEraserChoiceFragment;
import app.landscape.edit.PropertiesFragment;
import app.landscape.edit.RotateFragment;
import app.landscape.edit.SelectActionFragment;
import app.landscape.edit.ValdeRoEditorFragment;
import app.landscape.edit.ValdeRoPreviewFragment;

import rs.lib.core.Debug2;

import yo.app.R;

public class EditorLauncher {

    /**
     * Name given to a back-stack entry when a commit asks to reset the stack; popToFirstFragment
     * pops up to and including it.
     */
    private static final String firstFragmentTag = "first_fragment";

    /**
     * The first flag is stored under arg_save_on_exit and the second under arg_finish_on_exit.
     */
    private static Bundle createArgs(boolean finish, boolean exit) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("arg_save_on_exit", finish);
        bundle.putBoolean("arg_finish_on_exit", exit);
        return bundle;
    }

    public static void openPreviewMode(FragmentManager fragmentManager, boolean useFirstFragmentTag, boolean addToBackStack, boolean saveOnExit) {
        openMaskMode(fragmentManager, useFirstFragmentTag, addToBackStack, saveOnExit, false);
    }

    public static void openMaskMode(FragmentManager fragmentManager, boolean useFirstFragmentTag, boolean addToBackStack, boolean saveOnExit, boolean finishOnExit) {
        CropFragment cropFragment = new CropFragment();
        Bundle args = createArgs(saveOnExit, finishOnExit);
        // preview_mode is 3 here and 2 in openPreview; openPreviewWithHorizon takes it from the
        // caller.
        args.putInt("preview_mode", 3);
        // addToBackStack pushes the entry and useFirstFragmentTag names it firstFragmentTag.
        showFragment(fragmentManager, cropFragment, args, addToBackStack, useFirstFragmentTag);
    }

    public static void openPreview(FragmentManager fragmentManager, boolean saveOnExit) {
        HorizonLevelFragment previewFragment = new HorizonLevelFragment();
        Bundle args = createArgs(saveOnExit);
        args.putInt("preview_mode", 2);
        // Always pushed onto the back stack, never tagged.
        showFragment(fragmentManager, previewFragment, args, true, false);
    }

    public static void openFinishedMode(FragmentManager fragmentManager, boolean saveOnExit, boolean finishOnExit) {
        PropertiesFragment resultFragment = new PropertiesFragment();
        Bundle args = createArgs(saveOnExit, finishOnExit);
        showFragment(fragmentManager, resultFragment, args, true, false);
    }

    public static void openEraser(FragmentManager fragmentManager, boolean useFirstFragmentTag, boolean cleanReturnStack, boolean saveOnExit) {
        openEraser(fragmentManager, useFirstFragmentTag, cleanReturnStack, saveOnExit, false);
    }

    private static Bundle createArgs(boolean saveOnExit) {
        return createArgs(saveOnExit, false);
    }

    /**
     * The third parameter reaches commitFragment as addToBackStack and the second as resetStack,
     * so in the four-argument overload cleanReturnStack controls pushing and useFirstFragmentTag
     * controls the tag.
     */
    public static void openEraser(FragmentManager fm, boolean addToBackStack, boolean firstIsAdded, boolean saveOnExit, boolean finishOnExit) {
        RotateFragment fragment = new RotateFragment();
        Bundle args = createArgs(saveOnExit, finishOnExit);
        showFragment(fm, fragment, args, firstIsAdded, addToBackStack);
    }

    /**
     * Passes null arguments, so commitFragment leaves the fragment's arguments unset.
     */
    private static void showFragment(FragmentManager fm, Fragment fragment, boolean addToBackStack, boolean firstIsAdded) {
        showFragment(fm, fragment, null, addToBackStack, firstIsAdded);
    }

    /**
     * firstIsAdded decides whether the entry is pushed and addToBackStack whether it is tagged;
     * saveOnExit is always false.
     */
    public static void openCropMode(FragmentManager fragmentManager, boolean firstIsAdded, boolean addToBackStack, boolean finishOnExit) {
        ValdeRoEditorFragment fragment = new ValdeRoEditorFragment();
        Bundle args = createArgs(false, finishOnExit);
        showFragment(fragmentManager, fragment, args, firstIsAdded, addToBackStack);

    }

    /**
     * Always replaces the container's current fragment.
     */
    private static void showFragment(FragmentManager fm, Fragment fragment, Bundle arguments, boolean addToBackStack, boolean firstIsAdded) {
        commitFragment(fm, fragment, arguments, addToBackStack, firstIsAdded, true);
    }

    private static void prepareTransaction(FragmentTransaction transaction) {
    }

    public static void openStartScreen(FragmentManager fragmentManager, boolean addToBackStack) {
        // Debug2.isVerbose switches to NewEraserChoiceFragment; both paths commit with no
        // arguments and no tag.
        if (Debug2.isVerbose) {
            showFragment(fragmentManager, new NewEraserChoiceFragment(), addToBackStack, false);
            return;
        }
        showFragment(fragmentManager, new EraseChoiceFragment(), addToBackStack, false);
    }

    public static void popToFirstFragment(FragmentManager fragmentManager) {
        // POP_BACK_STACK_INCLUSIVE removes the tagged entry as well, so the screen below the first
        // tagged transaction returns.
        fragmentManager.popBackStack(firstFragmentTag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public static void openEraserResult(FragmentManager fragmentManager, boolean firstIsAdded, boolean addToBackStack) {
        SelectActionFragment fragment = new SelectActionFragment();
        // Never saves but always finishes on exit.
        Bundle args = createArgs(false, true);
        showFragment(fragmentManager, fragment, args, addToBackStack, firstIsAdded);

    }

    public static void openPreviewBitmap(FragmentManager fragmentManager, int previewMode, Bitmap bitmap) {
        // -1 means no horizon level, so the horizonLevel key is left out of the Bundle.
        openPreviewWithHorizon(fragmentManager, previewMode, -1, bitmap);
    }

    public static void openPreviewWithHorizon(FragmentManager fragmentManager, int previewMode, int horizonLevel, Bitmap bitmap) {
        ValdeRoPreviewFragment fragment = new EditorPreviewFragment();
        // The bitmap is set on the instance rather than stored in the Bundle, so it is not part of
        // the fragment's arguments.
        fragment.setPreviewBitmap(bitmap);
        Bundle args = new Bundle();
        args.putInt("preview_mode", previewMode);
        if (horizonLevel != -1) {
            args.putInt("horizonLevel", horizonLevel);
        }
        // Added on top rather than replacing, so the fragment below stays in the container; the
        // entry is pushed but not tagged.
        commitFragment(fragmentManager, fragment, args, true, false, false);
    }

    public static void openMode(FragmentManager fragmentManager, boolean addToBackStack, boolean resetStack) {
        // addToBackStack controls pushing and resetStack the firstFragmentTag name; finishOnExit
        // is false.
        openCropMode(fragmentManager, addToBackStack, resetStack, false);
    }

    /**
     * Arguments are set only when non-null, and the tag matters only when the entry is pushed;
     * with addToBackStack false and resetStack true, no entry and no tag are created.
     */
    private static void commitFragment(FragmentManager fm, Fragment fragment, Bundle arguments, boolean addToBackStack, boolean resetStack, boolean replace) {
        if (arguments != null) {
            fragment.setArguments(arguments);
        }

        FragmentTransaction transaction = fm.beginTransaction();
        prepareTransaction(transaction);
        if (replace) {
            transaction.replace(R.id.sky_eraser_fragment_container, fragment);
        } else {
            transaction.add(R.id.sky_eraser_fragment_container, fragment);
        }
        if (addToBackStack) {
            String tag = resetStack ? firstFragmentTag : null;
            transaction.addToBackStack(tag);
        }
        // commit() schedules the transaction asynchronously, so the fragment is not yet attached
        // when this returns.
        transaction.commit();
    }

    public static void openEditorPreview(FragmentManager fm, boolean addToBackStack) {
        // The flag is passed as saveOnExit; openFinishedMode always pushes onto the back stack.
        openFinishedMode(fm, addToBackStack, false);
    }

    /**
     * The sky eraser on the photo and its current mask.
     */
    public static void launch(FragmentManager fm, boolean addToBackStack) {
        // Ends in openCropMode, with a ValdeRoEditorFragment replacing the container and no tag.
        openMode(fm, addToBackStack, false);
    }

    public static void launchCrop(FragmentManager fm, boolean useFirstFragmentTag, boolean addToBackStack, boolean saveOnExit) {
        // Opens CropFragment in preview mode 3 without finishing on exit.
        openPreviewMode(fm, useFirstFragmentTag, addToBackStack, saveOnExit);
    }

    public static void launchErase(FragmentManager fm, boolean firstIsAdded, boolean addToBackStack, boolean finishOnExit) {
        openCropMode(fm, firstIsAdded, addToBackStack, finishOnExit);
    }

    public static void launchHorizon(FragmentManager fm, boolean saveOnExit) {
        // Opens HorizonLevelFragment in preview mode 2.
        openPreview(fm, saveOnExit);
    }

    public static void launchProperties(FragmentManager fm, boolean saveOnExit, boolean finishOnExit) {
        openFinishedMode(fm, saveOnExit, finishOnExit);
    }
}
