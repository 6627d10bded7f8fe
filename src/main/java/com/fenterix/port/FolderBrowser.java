package com.fenterix.port;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Custom folder browser, drawn with our own look instead of the system picker.
 *
 *  Generic over {@link Mark}, {@link Hint} and {@link Use}, so every caller gets the
 *  same dialog. */
final class FolderBrowser
{

	/** What counts as "already there", for marking folders and for labelling them. */
	interface Mark
	{
		boolean holds(File dir);
	}

	/** Extra text under the path bar, decided while the folder is on screen. */
	interface Hint
	{
		String text(File folder, boolean hasSaves);
	}

	/** What to do with the folder the user settled on. */
	interface Use
	{
		void folder(File folder);
	}

	private FolderBrowser() { }

	/** The volumes we can browse. The primary external storage always comes first. */
	static List<File> roots(Context ctx, boolean remote)
	{
		List<File> roots = new ArrayList<File> ();
		roots.add(Environment.getExternalStorageDirectory());

		// Every other volume's data dir lives somewhere like
		// /storage/XXXX-XXXX/Android/data/<our package>/files — cut it back to the mount.
		File[] ext = ctx.getExternalFilesDirs(null);
		if (ext != null) for (File f : ext)
		{
			if (f == null) continue;
			String path = f.getAbsolutePath();
			int i = path.indexOf("/Android/data/");
			// Skips paths with no "/Android/data/" part, and ones where it starts at index 0 and
			// would leave an empty root.
			if (i <= 0) continue;
			File root = new File(path.substring(0, i));
			// The primary volume is already first, and a volume that is not a readable directory
			// (for example unmounted) is left out.
			if (root.equals(roots.get(0)) || !root.isDirectory()) continue;
			// When remote, only volumes that AppHome.probe accepts are listed.
			if (remote && AppHome.probe(root) != 0) continue;
			roots.add(root);
		}
		return roots;
	}

	/** A picked tree, as a file, or null when it can't be mapped to a path.
	 *
	 *  External storage trees map to their volume; the downloads provider only
	 *  when it hands out a raw path. */
	static File pathOf(Uri tree)
	{
		try
		{
			String doc = DocumentsContract.getTreeDocumentId(tree);
			String auth = tree.getAuthority();
			if ("com.android.providers.downloads.documents".equals(auth)
				&& doc.startsWith("raw:"))
				return new File(doc.substring(4));
			if (!"com.android.externalstorage.documents".equals(auth)) return null;
			int i = doc.indexOf(':');
			if (i < 0) return null;
			// An id such as "primary:Games/save" splits into volume "primary" and relative path
			// "Games/save"; other volumes map to /storage/<volume>.
			String vol = doc.substring(0, i), rel = doc.substring(i + 1);
			File root = "primary".equalsIgnoreCase(vol)
				? Environment.getExternalStorageDirectory() : new File("/storage", vol);
			return rel.isEmpty() ? root : new File(root, rel);
		}
		catch (Exception e) { return null; }
	}

	/** Shows the browser at {@code start} and returns the dialog, already open.
	 *
	 *  @param pick What the "Android's picker" button runs — null drops the button.
	 *  @param remote Passed to {@link #roots} to limit which volumes are offered. */
	static Dialog open(final Activity ctx, File start, String title,
		final Mark mark, final Hint detail, final Use use, final Runnable pick, final boolean remote)
	{
		final boolean es = Look.es();
		final List<File> roots = roots(ctx, remote);

		int pad = Look.dp(ctx, 12);
		final LinearLayout col = new LinearLayout(ctx);
		col.setOrientation(LinearLayout.VERTICAL);
		col.setBackground(Look.plate(ctx, Look.PANEL, 8));
		col.setPadding(pad, pad, pad, pad);

		TextView head = Look.text(ctx, title, 17, Look.GOLD, true);
		head.setGravity(Gravity.CENTER);
		col.addView(head);

		final Dialog dlg = new Dialog(ctx);

		// Storage buttons — tapping one reopens the browser at that volume's root.
		LinearLayout rootsRow = new LinearLayout(ctx);
		rootsRow.setGravity(Gravity.CENTER);

		// Start where asked if that's a folder, else at the first volume; then find the
		// volume it lives on, falling back to that volume's root.
		File keep = start, first;
		if (keep == null || !keep.isDirectory()) keep = roots.get(0);
		{
			String k = keep.getAbsolutePath();
			first = roots.get(0);
			for (File r : roots)
			{
				String rp = r.getAbsolutePath();
				if (k.startsWith(rp)) first = r;
			}
			// The loop keeps the last root whose path prefixes the start, and a start that lies
			// under no listed root is replaced by the primary root, so the path bar's substring
			// below always has a prefix to cut.
			if (!k.startsWith(first.getAbsolutePath())) keep = first;
		}
		for (int i = 0; i < roots.size(); i++)
		{
			final File root = roots.get(i);
			Button rb = Look.button(ctx, i == 0
				? (es ? "Memoria interna" : "Phone storage")
				: (es ? "Tarjeta SD" : "SD card") + (roots.size() > 2 ? " " + i : ""),
				root.equals(first));
			// Navigation never updates this dialog in place: every move dismisses it and opens a
			// fresh one, passing the same callbacks along.
			rb.setOnClickListener(v -> { dlg.dismiss();
				open(ctx, root, title, mark, detail, use, pick, remote); });
			LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Look.dp(ctx, 40));
			rp.setMargins(Look.dp(ctx, 4), Look.dp(ctx, 6), Look.dp(ctx, 4), Look.dp(ctx, 4));
			rootsRow.addView(rb, rp);
		}
		col.addView(rootsRow);

		// Where we are, relative to the volume's root.
		final File[] at = { keep };
		// Cuts the root's length off the current path, so /storage/emulated/0/Games under root
		// /storage/emulated/0 shows as "/Games", and the root itself as "/".
		String rel = at[0].getAbsolutePath().substring(first.getAbsolutePath().length());
		TextView where = Look.text(ctx, rel.isEmpty() ? "/" : rel, 13, Look.CREAM, false);
		where.setPadding(Look.dp(ctx, 4), Look.dp(ctx, 2), Look.dp(ctx, 4), Look.dp(ctx, 4));
		col.addView(where);

		// The hint describes the folder currently shown.
		{
			boolean has = mark.holds(at[0]);
			TextView hint = Look.text(ctx, detail.text(at[0], has), 13,
				has ? Look.GOLD : Look.CREAM, has);
			hint.setPadding(Look.dp(ctx, 4), 0, Look.dp(ctx, 4), Look.dp(ctx, 6));
			col.addView(hint);
		}

		final LinearLayout folders = new LinearLayout(ctx);
		folders.setOrientation(LinearLayout.VERTICAL);

		// No "Up" at the root of a volume.
		if (!at[0].equals(first))
		{
			Button up = Look.button(ctx, "⬑  " + (es ? "Subir" : "Up"), false);
			up.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
			up.setOnClickListener(v -> { dlg.dismiss();
				// Never reached at a volume root, so the parent exists here.
				open(ctx, at[0].getParentFile(), title, mark, detail, use, pick, remote); });
			folders.addView(up, rowLp(ctx));
		}

		// Hidden folders are left out; an unreadable folder gives null and falls through to "(no
		// folders)".
		File[] sub = at[0].listFiles(f -> f.isDirectory() && !f.getName().startsWith("."));
		if (sub != null)
		{
			Arrays.sort(sub, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
			for (final File d : sub)
			{
				boolean has = mark.holds(d);
				Button b = Look.button(ctx, (has ? "✓  " : "▸  ") + d.getName(), has);
				b.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
				b.setOnClickListener(v -> { dlg.dismiss();
					open(ctx, d, title, mark, detail, use, pick, remote); });
				folders.addView(b, rowLp(ctx));
			}
		}
		if (sub == null || sub.length == 0)
		{
			TextView empty = Look.text(ctx, es ? "(no hay carpetas)" : "(no folders)", 13, Look.CREAM, false);
			empty.setPadding(Look.dp(ctx, 6), Look.dp(ctx, 8), Look.dp(ctx, 6), Look.dp(ctx, 8));
			folders.addView(empty);
		}

		// Subfolders in their own scroller — the list is the long part, and the buttons
		// below have to stay reachable whatever the folder happens to contain.
		final ScrollView sv = new ScrollView(ctx);
		sv.addView(folders);
		// Zero height with weight 1 lets the list take only the space left over after the header
		// and the action row.
		col.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		LinearLayout actions = new LinearLayout(ctx);
		actions.setGravity(Gravity.CENTER);
		actions.setPadding(0, Look.dp(ctx, 8), 0, 0);

		Button useThis = Look.button(ctx, es ? "Usar esta carpeta" : "Use this folder", true);
		useThis.setOnClickListener(v -> { dlg.dismiss(); use.folder(at[0]); });
		actions.addView(useThis, buttonLp(ctx));

		if (pick != null)
		{
			Button orAndroid = Look.button(ctx, es ? "Selector de Android" : "Android's picker", false);
			orAndroid.setOnClickListener(v -> { dlg.dismiss(); pick.run(); });
			actions.addView(orAndroid, buttonLp(ctx));
		}

		Button cancel = Look.button(ctx, es ? "Cancelar" : "Cancel", false);
		cancel.setOnClickListener(v -> dlg.dismiss());
		actions.addView(cancel, buttonLp(ctx));
		col.addView(actions);

		// Must come before setContentView, or the window feature request throws.
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.setContentView(col);
		Window w = dlg.getWindow();
		if (w != null)
		{
			// Transparent so the rounded panel background shows without a square window behind it.
			w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
			// Width is 92% of the screen, capped at 640dp; height is always 92%.
			w.setLayout(Math.min(Look.dp(ctx, 640), (int) (dm.widthPixels * 0.92f)),
				(int) (dm.heightPixels * 0.92f));
		}
		dlg.show();
		// Land the focus on the button that acts rather than on the list — otherwise
		// the first Center press opens a folder instead of confirming one.
		useThis.requestFocus();
		return dlg;
	}

	private static LinearLayout.LayoutParams rowLp(Context ctx)
	{
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Look.dp(ctx, 42));
		lp.setMargins(0, Look.dp(ctx, 3), 0, Look.dp(ctx, 3));
		return lp;
	}

	private static LinearLayout.LayoutParams buttonLp(Context ctx)
	{
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Look.dp(ctx, 44));
		lp.setMargins(Look.dp(ctx, 5), 0, Look.dp(ctx, 5), 0);
		return lp;
	}
}
