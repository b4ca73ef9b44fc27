/*
 * Builds a launcher screen in code that lets the user pick a game folder with the system
 * document-tree picker, copies that whole tree into app-specific external storage, and starts
 * GameActivity. The import runs on one background thread: it clears the old copy, copies every
 * document recursively, searches a few levels down for default.xex and saves the folder holding it
 * under the preference key that GameActivity reads. Widgets are only touched on the main thread,
 * through runOnUiThread, and refreshState enables Play only while the stored path is an existing
 * directory.
 */
package org.libsdl.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class LauncherActivity extends Activity {
  private static final String PREFS = "pes2013_launcher";
  private static final String GAME_PATH = "game_path";
  /**
   * Request code that onActivityResult compares against, so only this picker's result is handled.
   */
  private static final int REQUEST_GAME_FOLDER = 0x1005;
  private static final String CHANNEL_URL =
      "https://channel.example/@autor-exemplo";

  /**
   * A single worker runs imports one at a time, so a second folder pick waits behind the first
   * instead of writing into the same target directory at the same time.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  /**
   * status, playButton and progress are assigned in buildUi, which must run before anything that
   * uses them.
   */
  private TextView status;
  private Button playButton;
  private ProgressBar progress;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    SessionLogger.start(this, "LauncherActivity");
    SessionLogger.log(this, "LAUNCHER_CREATED");
    // buildUi has to come first because refreshState uses playButton and status.
    buildUi();
    refreshState();
  }

  private void buildUi() {
    ScrollView scroll = new ScrollView(this);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    // setPadding and the margins built by params take raw pixels, not density-independent units.
    root.setPadding(28, 32, 28, 28);
    root.setBackgroundColor(Color.rgb(12, 15, 21));
    scroll.addView(root);

    TextView title = label("PES 2013", 30, Color.WHITE);
    title.setTypeface(null, android.graphics.Typeface.BOLD);
    root.addView(title, params(0, 0, 0, 0));

    TextView subtitle = label("Recompilação nativa para Android", 15, 0xffaeb8c8);
    root.addView(subtitle, params(0, 5, 0, 0));

    LinearLayout card = card();
    TextView cardTitle = label("DADOS DO JOGO", 12, 0xff78a9ff);
    cardTitle.setTypeface(null, android.graphics.Typeface.BOLD);
    card.addView(cardTitle);

    status = label("Nenhuma pasta selecionada.", 14, 0xffe2e7ef);
    status.setMaxLines(4);
    card.addView(status, params(0, 12, 0, 0));

    Button choose = new Button(this);
    choose.setText("SELECIONAR PASTA");
    choose.setOnClickListener(v -> chooseFolder());
    card.addView(choose, params(LinearLayout.LayoutParams.MATCH_PARENT, 16, 0, 0));
    root.addView(card, params(LinearLayout.LayoutParams.MATCH_PARENT, 28, 0, 0));

    playButton = new Button(this);
    playButton.setText("▶  PLAY");
    playButton.setTextSize(18);
    playButton.setOnClickListener(v -> launchGame());
    root.addView(playButton, params(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0, 0));

    LinearLayout diagnosticsCard = card();
    TextView diagnosticsTitle = label("DIAGNÓSTICO", 12, 0xff78a9ff);
    diagnosticsTitle.setTypeface(null, android.graphics.Typeface.BOLD);
    diagnosticsCard.addView(diagnosticsTitle);

    Switch autoLog = new Switch(this);
    autoLog.setText("Gerar log automaticamente");
    autoLog.setTextColor(0xffe2e7ef);
    autoLog.setTextSize(14);
    // The switch shows the stored flag, which is on when it has never been set.
    autoLog.setChecked(SessionLogger.isEnabled(this));
    // The enabling line is written after the flag is saved so that log passes its enabled check;
    // the disabling line is written inside setEnabled.
    autoLog.setOnCheckedChangeListener((button, checked) -> {
      SessionLogger.setEnabled(this, checked);
      if (checked) {
        SessionLogger.log(this, "AUTO_LOG_ENABLED");
      }
    });
    diagnosticsCard.addView(autoLog, params(LinearLayout.LayoutParams.MATCH_PARENT, 8, 0, 0));

    Button showLogPath = new Button(this);
    showLogPath.setText("MOSTRAR LOCAL DO LOG");
    showLogPath.setOnClickListener(v -> showLogLocation());
    diagnosticsCard.addView(showLogPath, params(LinearLayout.LayoutParams.MATCH_PARENT, 4, 0, 0));
    root.addView(diagnosticsCard, params(LinearLayout.LayoutParams.MATCH_PARENT, 18, 0, 0));

    progress = new ProgressBar(this);
    progress.setVisibility(View.GONE);
    root.addView(progress, params(LinearLayout.LayoutParams.WRAP_CONTENT, 16, 0, 0));

    TextView credit = label("Créditos: Autor Exemplo", 13, 0xff8491a5);
    credit.setGravity(Gravity.CENTER);
    // If no activity can open the link, the failure is ignored and the tap does nothing.
    credit.setOnClickListener(v -> {
      try {
        startActivity(new Intent(
            Intent.ACTION_VIEW, Uri.parse(CHANNEL_URL)));
      } catch (Exception ignored) {
      }
    });
    root.addView(credit, params(LinearLayout.LayoutParams.MATCH_PARENT, 26, 0, 0));

    setContentView(scroll);
  }

  private LinearLayout card() {
    LinearLayout card = new LinearLayout(this);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setPadding(18, 18, 18, 18);
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(0xff1a202b);
    drawable.setCornerRadius(18f);
    card.setBackground(drawable);
    return card;
  }

  /**
   * A width of 0 becomes WRAP_CONTENT, and other values such as MATCH_PARENT pass through
   * unchanged; params(MATCH_PARENT, 16, 0, 0) gives full width with a 16-pixel top margin. The
   * left margin is always 0.
   */
  private LinearLayout.LayoutParams params(int width, int top, int right, int bottom) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        width == 0 ? LinearLayout.LayoutParams.WRAP_CONTENT : width,
        LinearLayout.LayoutParams.WRAP_CONTENT);
    params.topMargin = top;
    params.rightMargin = right;
    params.bottomMargin = bottom;
    return params;
  }

  private TextView label(String text, float sp, int color) {
    TextView view = new TextView(this);
    view.setText(text);
    view.setTextSize(sp);
    view.setTextColor(color);
    return view;
  }

  private void refreshState() {
    SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
    String root = prefs.getString(GAME_PATH, null);
    boolean ready = root != null && new File(root).isDirectory();
    playButton.setEnabled(ready);
    // When the folder is not ready the status text stays as it was, so an import error message
    // remains visible.
    if (ready) {
      status.setText("Pasta pronta:\n" + root);
    }
  }

  private void chooseFolder() {
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
    // Asks for read access that can be persisted and that covers every document under the chosen
    // tree.
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION |
                    Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
    startActivityForResult(intent, REQUEST_GAME_FOLDER);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode,
                                  Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A cancelled picker, a different request code or a result with no URI is ignored.
    if (requestCode != REQUEST_GAME_FOLDER ||
        resultCode != Activity.RESULT_OK || data == null ||
        data.getData() == null) {
      return;
    }
    Uri treeUri = data.getData();
    try {
      // Only the read bit of the returned flags is persisted. A SecurityException is ignored, and
      // the import below runs at once under the grant delivered with this result.
      getContentResolver().takePersistableUriPermission(
          treeUri, data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    } catch (SecurityException ignored) {
    }
    importFolder(treeUri);
  }

  private void importFolder(Uri treeUri) {
    SessionLogger.log(this, "IMPORT_START uri=" + treeUri);
    // Play stays disabled for the whole import, so the game cannot start while files are half
    // copied.
    playButton.setEnabled(false);
    progress.setVisibility(View.VISIBLE);
    status.setText("Copiando a pasta privada do app...\nIsso pode levar alguns minutos.");
    executor.execute(() -> {
      File target = new File(getExternalFilesDir(null), "game_data");
      try {
        // deleteRecursively removes target itself, so mkdirs below recreates it empty; the
        // earlier copy and its saved path are gone before the new copy starts.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().remove(GAME_PATH).apply();
        deleteRecursively(target);
        // mkdirs returns false when the directory already exists, so only the case where it still
        // isn't a directory counts as failure.
        if (!target.mkdirs() && !target.isDirectory()) {
          throw new IOException("Não foi possível criar a pasta do jogo");
        }
        String rootDocumentId = DocumentsContract.getTreeDocumentId(treeUri);
        copyChildren(treeUri, rootDocumentId, target);
        // The game root can be nested: if the chosen folder holds Game/default.xex, the saved path
        // is game_data/Game.
        File gameRoot = findGameRoot(target, 0);
        if (gameRoot == null) {
          throw new IOException("default.xex não encontrado na pasta selecionada");
        }
        getSharedPreferences(PREFS, MODE_PRIVATE)
            .edit()
            .putString(GAME_PATH, gameRoot.getAbsolutePath())
            .apply();
        SessionLogger.log(this, "IMPORT_READY gameRoot=" +
                                    gameRoot.getAbsolutePath());
        // Widget updates go back to the main thread; refreshState then enables Play and shows the
        // saved path.
        runOnUiThread(() -> {
          progress.setVisibility(View.GONE);
          refreshState();
        });
      } catch (Exception error) {
        SessionLogger.append(error);
        runOnUiThread(() -> {
          progress.setVisibility(View.GONE);
          status.setText("Falha ao importar a pasta:\n" + error.getMessage());
          playButton.setEnabled(false);
        });
      }
    });
  }

  /**
   * Lists the children of one document through the tree URI, creates a matching directory for each
   * folder and recurses into it, and copies every other document as a file. Depth is bounded only
   * by the tree itself.
   */
  private void copyChildren(Uri treeUri, String documentId, File target)
      throws IOException {
    Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(
        treeUri, documentId);
    String[] columns = new String[] {
        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
        DocumentsContract.Document.COLUMN_MIME_TYPE,
    };
    // try-with-resources closes the cursor even when a nested copy throws.
    try (Cursor cursor = getContentResolver().query(
             children, columns, null, null, null)) {
      if (cursor == null) {
        throw new IOException("Não foi possível ler a pasta selecionada");
      }
      while (cursor.moveToNext()) {
        // The column indexes follow the order of the columns array above.
        String childId = cursor.getString(0);
        String name = cursor.getString(1);
        String mime = cursor.getString(2);
        // A missing or empty display name falls back to the document id, and safeName keeps it to
        // a single path segment.
        File output = new File(target,
                               safeName(name == null || name.isEmpty() ? childId : name));
        Uri childUri = DocumentsContract.buildDocumentUriUsingTree(treeUri,
                                                                    childId);
        // Only the directory MIME type is treated as a folder; every other type, null included, is
        // copied as a file.
        if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) {
          if (!output.mkdirs() && !output.isDirectory()) {
            throw new IOException("Falha criando " + output);
          }
          copyChildren(treeUri, childId, output);
        } else {
          copyFile(childUri, output);
        }
      }
    }
  }

  /**
   * Streams one document to disk through a 1 MiB buffer, creating parent directories and replacing
   * any existing file. Both streams are closed when the copy ends or fails.
   */
  private void copyFile(Uri source, File destination) throws IOException {
    File parent = destination.getParentFile();
    if (parent != null) {
      parent.mkdirs();
    }
    try (InputStream input = getContentResolver().openInputStream(source);
         FileOutputStream output = new FileOutputStream(destination)) {
      if (input == null) {
        throw new IOException("Não foi possível abrir " + source);
      }
      byte[] buffer = new byte[1024 * 1024];
      int read;
      while ((read = input.read(buffer)) != -1) {
        output.write(buffer, 0, read);
      }
    }
  }

  /**
   * Checks the files of a directory before descending, so the shallowest match along each branch
   * wins, with children visited in listFiles order. The name match ignores case. Depths 0 to 4 are
   * searched, so a default.xex five folders below the import root is not found.
   */
  private File findGameRoot(File directory, int depth) {
    if (depth > 4 || directory == null || !directory.isDirectory()) {
      return null;
    }
    File[] children = directory.listFiles();
    if (children == null) {
      return null;
    }
    for (File child : children) {
      if (child.isFile() && child.getName().equalsIgnoreCase("default.xex")) {
        return directory;
      }
    }
    for (File child : children) {
      if (child.isDirectory()) {
        File found = findGameRoot(child, depth + 1);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /**
   * Replaces both separator characters so one display name can't create nested paths, for example
   * "a/b" becomes "a_b".
   */
  private String safeName(String name) {
    return name.replace('/', '_').replace('\\', '_');
  }

  /**
   * Deletes depth-first, children before their parent, and finally removes the directory it was
   * given. Failed deletes are not reported.
   */
  private void deleteRecursively(File directory) {
    if (!directory.exists()) {
      return;
    }
    File[] children = directory.listFiles();
    if (children != null) {
      for (File child : children) {
        if (child.isDirectory()) {
          deleteRecursively(child);
        }
        child.delete();
      }
    }
    directory.delete();
  }

  private void launchGame() {
    SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
    String root = prefs.getString(GAME_PATH, null);
    // The path is checked again because the folder may have disappeared since the button was
    // enabled.
    if (root == null || !new File(root).isDirectory()) {
      return;
    }
    SessionLogger.log(this, "PLAY_REQUEST gameRoot=" + root);
    startActivity(new Intent(this, GameActivity.class));
  }

  private void showLogLocation() {
    // Falls back to a message when no log file exists yet.
    File log = SessionLogger.latestFile(this);
    String message = log == null ? "Nenhum log gerado ainda"
                                  : log.getAbsolutePath();
    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
  }

  @Override
  protected void onDestroy() {
    // shutdownNow drops any queued import and interrupts the one that is running.
    executor.shutdownNow();
    SessionLogger.close(this, "LauncherActivity");
    super.onDestroy();
  }
}
