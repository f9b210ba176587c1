/*
 * A JavaFX PDF page editor. The workspace's observable page list drives a grid of thumbnail tiles,
 * and the tiles let the user select, reorder or drop in pages. The selected page is rendered into
 * PageCanvas, a bitmap with a transparent overlay canvas on top. Mouse events on the overlay are
 * turned from overlay pixels into PDF units, with the y axis flipped. They create, select, move,
 * resize and restyle annotations stored in the page entry's annotation list, and every change ends
 * with a full overlay repaint. The outer class holds the shared state that the canvas reads: the
 * selected page, the default colours for new annotations and the page-number settings. Saving
 * hands the page-number settings and a save mode to the workspace, and stop closes the workspace.
 */
package pl.obnevio.pdfeditor;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Slider;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.pdfbox.pdmodel.interactive.annotation.AnnotationFilter;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * The class and its inner PageCanvas share fields freely: the canvas reads the default colours,
 * the page-number settings, previewScroll and the workspace, and calls back into status,
 * showError, activateTool and updateAnnotationButtons.
 */
public class PdfEditorApp extends Application {
	/**
	 * Box that each thumbnail is fitted into with its aspect ratio kept; the placeholder image is
	 * drawn at exactly this size.
	 */
	private static final double THUMBNAIL_WIDTH = 72;
	private static final double THUMBNAIL_HEIGHT = 96;
	/**
	 * Used as the diameter of the painted handle dots, while hit testing accepts presses within
	 * HANDLE_RADIUS + 2 = 10 overlay pixels of a handle centre, so the grab zone is larger than
	 * the visible dot.
	 */
	private static final double HANDLE_RADIUS = 8;
	/**
	 * Smallest width or height, in PDF units, that a corner resize can leave a note, highlight or
	 * outline with.
	 */
	private static final double MIN_SHAPE_SIZE = 12;
	/**
	 * Preferred tile width; updatePageGridColumns also uses it, plus the 10 px horizontal gap, to
	 * decide how many tiles fit in a row.
	 */
	private static final double PAGE_TILE_WIDTH = 96;

	/**
	 * Owns the opened documents and the ordered page list; every structural change to that list
	 * rebuilds the tiles through the listener installed in start.
	 */
	private final PdfWorkspace workspace = new PdfWorkspace();
	private final TilePane pageGrid = new TilePane();
	private final ScrollPane pageGridScroll = new ScrollPane(pageGrid);
	private final Label statusLabel = new Label("Otworz PDF albo przeciagnij plik do okna.");
	private final PageCanvas pageCanvas = new PageCanvas();
	private final Button editAnnotationButton = new Button("Edytuj adnotacje");
	private final Button deleteAnnotationButton = new Button("Usun adnotacje");
	private final Button styleButton = new Button("Styl");
	private final Button pageNumbersButton = new Button("123");

	/**
	 * Each toggle carries its ToolMode as user data, which the selection listener and activateTool
	 * rely on to map toggles back to modes.
	 */
	private final ToggleGroup toolGroup = new ToggleGroup();

	private Stage stage;
	/**
	 * Assigned in start before any mouse event can arrive; PageCanvas switches its panning off
	 * during drags so that dragging edits annotations instead of scrolling.
	 */
	private ScrollPane previewScroll;

	/**
	 * The page shown in the canvas and highlighted in the grid, compared by identity; null when
	 * nothing is selected or the last page was deleted.
	 */
	private PageEntry selectedPage;
	/**
	 * Read by the overlay to preview the page number and passed to the workspace on save; starts
	 * disabled.
	 */
	private PageNumberSettings pageNumberSettings = PageNumberSettings.disabled();

	/**
	 * Default colours for newly created annotations; the two toolbar pickers overwrite them in
	 * groups, and the Style button with no selection overwrites the ones of the active tool.
	 */
	private RgbColor defaultNoteFill = RgbColor.NOTE_FILL;
	private RgbColor defaultNoteBorder = RgbColor.NOTE_BORDER;
	private RgbColor defaultHighlightFill = RgbColor.YELLOW;
	/**
	 * Opacity for new highlights and for the live highlight preview while dragging.
	 */
	private double defaultHighlightOpacity = 0.35;
	private RgbColor defaultOutlineFill = RgbColor.WHITE;
	private RgbColor defaultOutlineBorder = RgbColor.RED;
	private RgbColor defaultLineColor = RgbColor.RED;
	private RgbColor defaultFreeDrawColor = RgbColor.RED;
	private RgbColor defaultArrowColor = RgbColor.RED;

	/**
	 * Builds the whole window once: page grid on the left, preview on the right, toolbar on top
	 * and status bar at the bottom. It then wires the listeners that keep the tiles, the tool mode
	 * and the zoom in step with the controls.
	 */
	@Override
	public void start(Stage primaryStage) {
		this.stage = primaryStage;
		pageGrid.setHgap(10);
		pageGrid.setVgap(12);
		pageGrid.setPadding(new Insets(12));
		pageGrid.setPrefTileWidth(PAGE_TILE_WIDTH);
		pageGrid.setPrefColumns(2);
		pageGrid.setTileAlignment(Pos.CENTER);

		pageGridScroll.setFitToWidth(true);
		pageGridScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
		// Recomputes the column count whenever the scroll viewport is resized, so tiles reflow as
		// the split divider moves.
		pageGridScroll.viewportBoundsProperty().addListener((obs, oldBounds, newBounds) -> updatePageGridColumns(newBounds.getWidth()));
		// Any add, remove or move in the page list rebuilds every tile; thumbnails are cached on
		// the page entries, so a rebuild does not re-render pages that already have one.
		workspace.pages().addListener((ListChangeListener<PageEntry>) change -> refreshPageTiles());

		Button openButton = iconButton("open", "Otworz PDF", "Otworz");
		openButton.setOnAction(event -> openPdf());
		Button saveEditableButton = iconButton("save-editable", "Zapisz PDF z edytowalnymi adnotacjami", "Zapis");
		saveEditableButton.setOnAction(event -> savePdf(SaveMode.EDITABLE, "zapis edytowalny"));
		Button saveFlattenedButton = iconButton("save-permanent", "Zapisz PDF permanentnie", "Permanent");
		saveFlattenedButton.setOnAction(event -> savePdf(SaveMode.FLATTENED, "zapis permanentny"));
		Button deleteButton = iconButton("delete-page", "Usun wybrana strone", "Usun");
		deleteButton.setOnAction(event -> deleteSelectedPage());
		editAnnotationButton.setGraphic(iconBox("edit-annotation", "Edytuj"));
		styleIconButton(editAnnotationButton, "Edytuj zaznaczona adnotacje");
		deleteAnnotationButton.setGraphic(iconBox("delete-annotation", "Usun"));
		styleIconButton(deleteAnnotationButton, "Usun zaznaczona adnotacje");
		styleButton.setGraphic(iconBox("style", "Styl"));
		styleIconButton(styleButton, "Styl annotacji");
		pageNumbersButton.setGraphic(iconBox("page-numbers", "123"));
		styleIconButton(pageNumbersButton, "Numerowanie stron");
		editAnnotationButton.setOnAction(event -> editSelectedAnnotation());
		deleteAnnotationButton.setOnAction(event -> deleteSelectedAnnotation());
		styleButton.setOnAction(event -> editStyles());
		pageNumbersButton.setOnAction(event -> configurePageNumbers());
		// The annotation buttons start disabled and are later enabled only by
		// updateAnnotationButtons.
		editAnnotationButton.setDisable(true);
		deleteAnnotationButton.setDisable(true);
		styleButton.setDisable(true);

		HBox toolButtons = new HBox(8);
		// One toggle per tool mode; NONE (selection mode) starts selected so the canvas begins in
		// select mode.
		for (ToolMode mode : ToolMode.values()) {
			ToggleButton button = iconToggle(mode);
			button.setUserData(mode);
			button.setToggleGroup(toolGroup);
			if (mode == ToolMode.NONE) {
				button.setSelected(true);
			}
			toolButtons.getChildren().add(button);
		}
		// A ToggleGroup lets the user deselect the active toggle, giving a null value, which is
		// mapped back to NONE. Passing the mode to the canvas also clears any annotation selection
		// when a drawing tool is chosen.
		toolGroup.selectedToggleProperty().addListener((obs, oldValue, newValue) -> {
			ToolMode mode = newValue == null ? ToolMode.NONE : (ToolMode) newValue.getUserData();
			pageCanvas.setToolMode(mode);
			status("Aktywne narzedzie: " + mode.label());
		});

		Button prevPageButton = iconButton("prev", "Poprzednia strona", "Poprz");
		prevPageButton.setOnAction(event -> selectAdjacentPage(-1));
		Button nextPageButton = iconButton("next", "Nastepna strona", "Nast");
		nextPageButton.setOnAction(event -> selectAdjacentPage(1));
		Button zoomOutButton = iconButton("zoom-out", "Pomniejsz", "Zoom");
		zoomOutButton.setOnAction(event -> pageCanvas.adjustZoom(-0.1));
		// The 0.5 to 2.5 range matches the clamp in PageCanvas.setZoom; the zoom buttons change
		// the canvas zoom directly by steps of 0.1.
		Slider zoomSlider = new Slider(0.5, 2.5, 1.0);
		zoomSlider.setPrefWidth(140);
		zoomSlider.valueProperty().addListener((obs, oldValue, newValue) -> pageCanvas.setZoom(newValue.doubleValue()));
		Button zoomInButton = iconButton("zoom-in", "Powieksz", "Zoom");
		zoomInButton.setOnAction(event -> pageCanvas.adjustZoom(0.1));

		ColorPicker fillPicker = new ColorPicker(defaultNoteFill.fx());
		fillPicker.setTooltip(new Tooltip("Kolor tla narzedzi"));
		// The fill picker sets the fill default for notes, highlights and outlines at once; the
		// border picker below sets every stroke-like default.
		fillPicker.setOnAction(event -> applyDefaultFillColor(RgbColor.fromFx(fillPicker.getValue())));
		ColorPicker borderPicker = new ColorPicker(defaultNoteBorder.fx());
		borderPicker.setTooltip(new Tooltip("Kolor ramki, linii i strzalek"));
		borderPicker.setOnAction(event -> applyDefaultBorderColor(RgbColor.fromFx(borderPicker.getValue())));
		styleToolbarPicker(fillPicker);
		styleToolbarPicker(borderPicker);
		VBox fillBox = toolbarPicker("Tlo", fillPicker);
		VBox borderBox = toolbarPicker("Ramka", borderPicker);

		HBox toolbar = new HBox(10,
				openButton,
				saveEditableButton,
				saveFlattenedButton,
				deleteButton,
				new Separator(),
				prevPageButton,
				nextPageButton,
				zoomOutButton,
				zoomSlider,
				zoomInButton,
				new Separator(),
				fillBox,
				borderBox,
				new Separator(),
				editAnnotationButton,
				deleteAnnotationButton,
				styleButton,
				pageNumbersButton,
				new Separator(),
				toolButtons);
		toolbar.setPadding(new Insets(12));
		toolbar.setAlignment(Pos.CENTER_LEFT);

		// The group's bounds include the zoom scale, so the scroll pane reaches the whole page.
		previewScroll = new ScrollPane(new Group(pageCanvas));
		previewScroll.setPannable(true);
		previewScroll.setStyle("-fx-background: #1d1f23;");
		StackPane previewWrapper = new StackPane(previewScroll);
		previewWrapper.setPadding(new Insets(12));
		previewWrapper.setStyle("-fx-background-color: linear-gradient(to bottom, #2c313a, #20242b);");

		SplitPane splitPane = new SplitPane();
		splitPane.getItems().addAll(pageGridScroll, previewWrapper);
		// The thumbnail column starts at 11% of the window width; updatePageGridColumns adapts the
		// tile count as it is resized.
		splitPane.setDividerPositions(0.11);

		BorderPane root = new BorderPane();
		root.setTop(toolbar);
		root.setCenter(splitPane);
		root.setBottom(statusBar());
		root.setStyle("-fx-font-family: 'Segoe UI'; -fx-background-color: #f4f6f8;");

		// Both the whole window and the grid scroll area accept dropped PDF files; individual
		// tiles install their own handlers that also handle internal reordering.
		installFileDrop(root);
		installFileDrop(pageGridScroll);

		Scene scene = new Scene(root, 1400, 900);
		// Delete is consumed only when an annotation was actually removed. Page Up and Page Down
		// step through pages and clamp at the first and last page.
		scene.setOnKeyPressed(event -> {
			if (event.getCode() == KeyCode.DELETE && pageCanvas.deleteSelectedAnnotation()) {
				updateAnnotationButtons();
				status("Usunieto adnotacje.");
				event.consume();
			} else if (event.getCode() == KeyCode.PAGE_DOWN) {
				selectAdjacentPage(1);
				event.consume();
			} else if (event.getCode() == KeyCode.PAGE_UP) {
				selectAdjacentPage(-1);
				event.consume();
			}
		});

		primaryStage.setTitle("PDF Editor");
		primaryStage.setScene(scene);
		primaryStage.show();
	}

	/**
	 * The status label grows to fill the bar so long messages are not cut off early.
	 */
	private HBox statusBar() {
		HBox bar = new HBox(statusLabel);
		bar.setPadding(new Insets(10, 12, 10, 12));
		bar.setAlignment(Pos.CENTER_LEFT);
		bar.setStyle("-fx-background-color: #dde3ea;");
		HBox.setHgrow(statusLabel, Priority.ALWAYS);
		return bar;
	}

	/**
	 * Tiles capture their list index when built, and that index is the drag payload and the drop
	 * target, so the grid must be rebuilt after every reorder or removal for the indices to stay
	 * correct.
	 */
	private void refreshPageTiles() {
		pageGrid.getChildren().clear();
		for (int i = 0; i < workspace.pages().size(); i++) {
			pageGrid.getChildren().add(createPageTile(workspace.pages().get(i), i));
		}
		// Rebuilding can change whether a scroll bar is shown, so the column count is recomputed
		// from the current viewport width.
		updatePageGridColumns(pageGridScroll.getViewportBounds().getWidth());
	}

	/**
	 * Builds one tile: a thumbnail and the 1-based page number. It also carries the handlers that
	 * make the tile selectable, a drag source for reordering, and a drop target for both
	 * reordering and PDF import.
	 */
	private VBox createPageTile(PageEntry pageEntry, int index) {
		ImageView thumbnailView = new ImageView(renderThumbnail(pageEntry));
		thumbnailView.setFitWidth(THUMBNAIL_WIDTH);
		thumbnailView.setFitHeight(THUMBNAIL_HEIGHT);
		thumbnailView.setPreserveRatio(true);
		thumbnailView.setSmooth(true);

		Label numberLabel = new Label(Integer.toString(index + 1));
		numberLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #334155;");

		VBox tile = new VBox(6, thumbnailView, numberLabel);
		tile.setAlignment(Pos.CENTER);
		tile.setPrefWidth(PAGE_TILE_WIDTH);
		tile.setPadding(new Insets(8));
		// A tile is drawn as selected only when its entry is the very same object as selectedPage.
		stylePageTile(tile, pageEntry == selectedPage, false);

		tile.setOnMouseClicked(event -> selectPage(pageEntry));
		tile.setOnDragDetected(event -> {
			// Internal reordering uses MOVE and carries the source index as text; the drag image
			// is a snapshot of the tile itself.
			var dragboard = tile.startDragAndDrop(TransferMode.MOVE);
			ClipboardContent content = new ClipboardContent();
			content.putString(Integer.toString(index));
			dragboard.setContent(content);
			dragboard.setDragView(snapshotCell(tile));
			event.consume();
		});
		// A drag with a gesture source comes from this application and is treated as a tile
		// reorder, which also highlights the target tile; external PDF files are accepted as COPY
		// so they can be imported.
		tile.setOnDragOver(event -> {
			var dragboard = event.getDragboard();
			if (dragboard.hasString() && event.getGestureSource() != null) {
				event.acceptTransferModes(TransferMode.MOVE);
				stylePageTile(tile, pageEntry == selectedPage, true);
			} else if (hasPdfFiles(dragboard.getFiles())) {
				event.acceptTransferModes(TransferMode.COPY);
			}
			event.consume();
		});
		tile.setOnDragExited(event -> stylePageTile(tile, pageEntry == selectedPage, false));
		tile.setOnDragDropped(event -> {
			boolean completed = false;
			var dragboard = event.getDragboard();
			if (dragboard.hasString() && event.getGestureSource() != null) {
				// The string payload is the source tile's index, set in the drag-detected handler.
				// Drags from other applications have no gesture source, so text is ignored and files
				// go to the import branch even when a string comes with them.
				int fromIndex = Integer.parseInt(dragboard.getString());
				// movePage returns where the moved page ended up; the min clamp keeps the index
				// inside the list even if the returned value is past the end.
				int newIndex = workspace.movePage(fromIndex, index);
				selectedPage = workspace.pages().get(Math.min(newIndex, workspace.pages().size() - 1));
				// The tiles are rebuilt and the canvas re-shown so both reflect the new order and
				// the moved page as selection.
				refreshPageTiles();
				pageCanvas.showPage(selectedPage);
				completed = true;
				status("Zmieniono kolejnosc stron.");
			} else if (hasPdfFiles(dragboard.getFiles())) {
				completed = importDroppedFiles(dragboard.getFiles());
			}
			stylePageTile(tile, pageEntry == selectedPage, false);
			// The completion flag tells the drag source whether the drop took effect; a drop
			// carrying neither a reorder nor PDF files reports false.
			event.setDropCompleted(completed);
			event.consume();
		});

		return tile;
	}

	/**
	 * A drop-target border takes precedence over the selection border, while the background tint
	 * depends only on selection.
	 */
	private void stylePageTile(VBox tile, boolean selected, boolean dropTarget) {
		String border = dropTarget ? "#1f6feb" : (selected ? "#00B894" : "#cbd5e1");
		String background = selected ? "#e6fffa" : "#ffffff";
		tile.setStyle("-fx-background-color: " + background + "; -fx-border-color: " + border + "; -fx-border-radius: 10; -fx-background-radius: 10;");
	}

	/**
	 * The 24 px taken off is the grid's 12 px padding on both sides, and each tile needs its width
	 * plus the 10 px gap. For example, a 240 px viewport leaves 216, and 216 / 106 gives 2
	 * columns; a 100 px or not yet laid out viewport still yields 1 column.
	 */
	private void updatePageGridColumns(double viewportWidth) {
		double usableWidth = Math.max(1, viewportWidth - 24);
		int columns = Math.max(1, (int) (usableWidth / (PAGE_TILE_WIDTH + 10)));
		pageGrid.setPrefColumns(columns);
	}

	/**
	 * Selecting re-renders the page in the canvas, which also clears any annotation selection, and
	 * rebuilds the tiles so the highlight moves.
	 */
	private void selectPage(PageEntry pageEntry) {
		selectedPage = pageEntry;
		pageCanvas.showPage(pageEntry);
		refreshPageTiles();
	}

	/**
	 * A transparent fill keeps the rounded tile corners from showing a background square in the
	 * drag image.
	 */
	private Image snapshotCell(VBox cell) {
		SnapshotParameters parameters = new SnapshotParameters();
		parameters.setFill(Color.TRANSPARENT);
		return cell.snapshot(parameters, null);
	}

	/**
	 * Renders at 45 DPI with every annotation hidden and caches the image on the page entry. A
	 * Letter page (8.5 by 11 in) comes out about 383 by 495 px, which the view then fits to about
	 * 72 by 93. A failure shows the placeholder without caching it, so the next rebuild tries
	 * again.
	 */
	private Image renderThumbnail(PageEntry pageEntry) {
		if (pageEntry.thumbnail() != null) {
			return pageEntry.thumbnail();
		}
		try {
			PDFRenderer renderer = new PDFRenderer(pageEntry.sourceDocument());
			renderer.setAnnotationsFilter(HIDE_ALL_ANNOTATIONS);
			BufferedImage bufferedImage = renderer.renderImageWithDPI(pageEntry.sourcePageIndex(), 45f, ImageType.RGB);
			Image image = SwingFXUtils.toFXImage(bufferedImage, null);
			pageEntry.setThumbnail(image);
			return image;
		} catch (IOException ex) {
			status("Nie udalo sie zbudowac miniatury: " + ex.getMessage());
			return emptyThumbnail();
		}
	}

	/**
	 * Placeholder thumbnail: a white card with a grey border and the text PDF, snapshotted so it
	 * can be used like any rendered image.
	 */
	private Image emptyThumbnail() {
		Canvas placeholder = new Canvas(THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
		GraphicsContext gc = placeholder.getGraphicsContext2D();
		gc.setFill(Color.web("#ffffff"));
		gc.fillRect(0, 0, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
		gc.setStroke(Color.web("#c4ccd4"));
		gc.strokeRect(1, 1, THUMBNAIL_WIDTH - 2, THUMBNAIL_HEIGHT - 2);
		gc.setFill(Color.web("#7a8794"));
		gc.fillText("PDF", 24, 52);
		SnapshotParameters parameters = new SnapshotParameters();
		parameters.setFill(Color.TRANSPARENT);
		return placeholder.snapshot(parameters, null);
	}

	/**
	 * Generic drop target for PDF files; the drop result is whatever importDroppedFiles reports,
	 * so a drop with no PDF files is marked not completed.
	 */
	private void installFileDrop(Region region) {
		region.setOnDragOver(event -> {
			if (hasPdfFiles(event.getDragboard().getFiles())) {
				event.acceptTransferModes(TransferMode.COPY);
			}
			event.consume();
		});
		region.setOnDragDropped(event -> {
			boolean completed = importDroppedFiles(event.getDragboard().getFiles());
			event.setDropCompleted(completed);
			event.consume();
		});
	}

	/**
	 * Keeps only names ending in .pdf, matched case-insensitively. With an empty workspace the
	 * first file is opened and the rest appended; otherwise every file is appended after the
	 * existing pages. An IOException stops the loop, and files loaded before the failing one
	 * remain in the workspace.
	 */
	private boolean importDroppedFiles(List<File> files) {
		var paths = files.stream()
				.map(File::toPath)
				.filter(path -> path.getFileName().toString().toLowerCase().endsWith(".pdf"))
				.toList();
		if (paths.isEmpty()) {
			return false;
		}
		try {
			if (workspace.pages().isEmpty()) {
				workspace.open(paths.get(0));
				for (int i = 1; i < paths.size(); i++) {
					workspace.append(paths.get(i));
				}
			} else {
				for (Path path : paths) {
					workspace.append(path);
				}
			}
			// The first page is auto-selected only when nothing was selected before, so dropping
			// extra files keeps the current page in view.
			if (!workspace.pages().isEmpty() && selectedPage == null) {
				selectPage(workspace.pages().get(0));
			}
			refreshPageTiles();
			// The status message lists the imported file names separated by commas.
			status("Dodano strony z: " + paths.stream().map(path -> path.getFileName().toString()).reduce((a, b) -> a + ", " + b).orElse(""));
			return true;
		} catch (IOException ex) {
			showError("Nie udalo sie dodac PDF", ex);
			return false;
		}
	}

	/**
	 * Opens one file through the chooser, does nothing if the dialog is cancelled, and selects the
	 * document's first page when it has any.
	 */
	private void openPdf() {
		FileChooser chooser = createPdfChooser("Otworz PDF");
		File file = chooser.showOpenDialog(stage);
		if (file == null) {
			return;
		}
		try {
			workspace.open(file.toPath());
			if (!workspace.pages().isEmpty()) {
				selectPage(workspace.pages().get(0));
			}
			refreshPageTiles();
			status("Otworzono: " + file.getName());
		} catch (IOException ex) {
			showError("Nie udalo sie otworzyc PDF", ex);
		}
	}

	/**
	 * Refuses to save an empty page list. The workspace receives the chosen save mode together
	 * with the current page-number settings, so numbering shown in the preview is passed along
	 * with the save.
	 */
	private void savePdf(SaveMode saveMode, String chooserTitle) {
		if (workspace.pages().isEmpty()) {
			status("Brak stron do zapisania.");
			return;
		}
		FileChooser chooser = createPdfChooser(chooserTitle);
		chooser.setInitialFileName("edited.pdf");
		File file = chooser.showSaveDialog(stage);
		if (file == null) {
			return;
		}
		try {
			workspace.saveAs(file.toPath(), saveMode, pageNumberSettings);
			status("Zapisano plik: " + file.getName() + " (" + saveMode.label().toLowerCase() + ")");
		} catch (IOException ex) {
			showError("Nie udalo sie zapisac PDF", ex);
		}
	}

	/**
	 * Asks for confirmation first. The position is read before removal, so the page that slides
	 * into that slot becomes selected, or the new last page when the removed one was last. For
	 * example, deleting the fifth of five pages selects min(4, 3) = 3, the new fourth page.
	 */
	private void deleteSelectedPage() {
		PageEntry selected = selectedPage;
		if (selected == null) {
			status("Najpierw wybierz strone.");
			return;
		}
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "Usunac wybrana strone?", ButtonType.OK, ButtonType.CANCEL);
		alert.initOwner(stage);
		alert.setHeaderText("Usuniecie strony");
		if (alert.showAndWait().filter(ButtonType.OK::equals).isPresent()) {
			int currentIndex = workspace.pages().indexOf(selected);
			workspace.removePage(selected);
			if (!workspace.pages().isEmpty()) {
				selectPage(workspace.pages().get(Math.min(currentIndex, workspace.pages().size() - 1)));
			} else {
				selectedPage = null;
				pageCanvas.showPage(null);
			}
			refreshPageTiles();
			status("Usunieto strone.");
		}
	}

	/**
	 * Chooser limited to *.pdf, shared by open and both save actions.
	 */
	private FileChooser createPdfChooser(String title) {
		FileChooser chooser = new FileChooser();
		chooser.setTitle(title);
		chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF files", "*.pdf"));
		return chooser;
	}

	/**
	 * The dialog is prefilled from the current settings, and Cancel leaves them untouched. OK with
	 * the box unchecked resets to the disabled settings; otherwise the start number is parsed
	 * after trimming, and an unparsable value shows an error and keeps the old settings. The
	 * overlay is redrawn because the preview paints the number.
	 */
	private void configurePageNumbers() {
		Dialog<ButtonType> dialog = new Dialog<>();
		dialog.initOwner(stage);
		dialog.setTitle("Numerowanie stron");
		dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

		CheckBox enabled = new CheckBox("Wlaczone");
		enabled.setSelected(pageNumberSettings.enabled());
		TextField startField = new TextField(Integer.toString(pageNumberSettings.startNumber()));
		TextField prefixField = new TextField(pageNumberSettings.prefix());
		TextField suffixField = new TextField(pageNumberSettings.suffix());
		CheckBox totalBox = new CheckBox("Pokaz calkowita liczbe stron (X/Y)");
		totalBox.setSelected(pageNumberSettings.includeTotal());

		GridPane grid = new GridPane();
		grid.setHgap(10);
		grid.setVgap(10);
		grid.addRow(0, enabled);
		grid.addRow(1, new Label("Start:"), startField);
		grid.addRow(2, new Label("Prefix:"), prefixField);
		grid.addRow(3, new Label("Suffix:"), suffixField);
		grid.addRow(4, totalBox);
		dialog.getDialogPane().setContent(grid);

		if (dialog.showAndWait().filter(ButtonType.OK::equals).isPresent()) {
			if (!enabled.isSelected()) {
				pageNumberSettings = PageNumberSettings.disabled();
				pageCanvas.redrawOverlay();
				status("Wylaczono numerowanie stron.");
				return;
			}
			try {
				int start = Integer.parseInt(startField.getText().trim());
				pageNumberSettings = new PageNumberSettings(true, start, 12, prefixField.getText(), suffixField.getText(), totalBox.isSelected());
				pageCanvas.redrawOverlay();
				status("Zaktualizowano numerowanie stron.");
			} catch (NumberFormatException ex) {
				showError("Niepoprawny numer startowy", ex);
			}
		}
	}

	/**
	 * With no annotation selected, this edits the defaults of the active tool instead. Otherwise
	 * it opens a dialog matching the selected annotation's type. On OK it builds a new annotation
	 * with the same geometry and the chosen colours, and the canvas swaps it in at the selected
	 * index, so annotations are replaced rather than changed in place.
	 */
	private void editStyles() {
		PdfAnnotation selected = pageCanvas.selectedAnnotation();
		if (selected == null) {
			configureDefaultStyle();
			return;
		}
		if (selected instanceof PdfAnnotation.NoteAnnotation note) {
			Dialog<ButtonType> dialog = new Dialog<>();
			dialog.initOwner(stage);
			dialog.setTitle("Styl dopisku");
			dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
			ColorPicker fill = new ColorPicker(note.fillColor().fx());
			ColorPicker border = new ColorPicker(note.borderColor().fx());
			GridPane grid = new GridPane();
			grid.setHgap(10);
			grid.setVgap(10);
			grid.addRow(0, new Label("Tlo:"), fill);
			grid.addRow(1, new Label("Ramka:"), border);
			dialog.getDialogPane().setContent(grid);
			if (dialog.showAndWait().filter(ButtonType.OK::equals).isPresent()) {
				pageCanvas.updateSelectedAnnotationStyle(new PdfAnnotation.NoteAnnotation(
						note.x(), note.y(), note.width(), note.height(), "", note.text(), RgbColor.fromFx(fill.getValue()), RgbColor.fromFx(border.getValue())));
			}
			return;
		}
		if (selected instanceof PdfAnnotation.HighlightAnnotation highlight) {
			Dialog<ButtonType> dialog = new Dialog<>();
			dialog.initOwner(stage);
			dialog.setTitle("Styl markera");
			dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
			ColorPicker fill = new ColorPicker(highlight.fillColor().fx());
			// Opacity can go down to 0.05 but not to 0, starting from the highlight's current
			// value.
			Slider opacity = new Slider(0.05, 1.0, highlight.opacity());
			GridPane grid = new GridPane();
			grid.setHgap(10);
			grid.setVgap(10);
			grid.addRow(0, new Label("Kolor:"), fill);
			grid.addRow(1, new Label("Przezroczystosc:"), opacity);
			dialog.getDialogPane().setContent(grid);
			if (dialog.showAndWait().filter(ButtonType.OK::equals).isPresent()) {
				pageCanvas.updateSelectedAnnotationStyle(new PdfAnnotation.HighlightAnnotation(
						highlight.x(), highlight.y(), highlight.width(), highlight.height(), RgbColor.fromFx(fill.getValue()), opacity.getValue()));
			}
			return;
		}
		if (selected instanceof PdfAnnotation.OutlineAnnotation outline) {
			Dialog<ButtonType> dialog = new Dialog<>();
			dialog.initOwner(stage);
			dialog.setTitle("Styl obrysu");
			dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
			ColorPicker fill = new ColorPicker(outline.fillColor().fx());
			ColorPicker border = new ColorPicker(outline.borderColor().fx());
			GridPane grid = new GridPane();
			grid.setHgap(10);
			grid.setVgap(10);
			grid.addRow(0, new Label("Tlo:"), fill);
			grid.addRow(1, new Label("Ramka:"), border);
			dialog.getDialogPane().setContent(grid);
			if (dialog.showAndWait().filter(ButtonType.OK::equals).isPresent()) {
				pageCanvas.updateSelectedAnnotationStyle(new PdfAnnotation.OutlineAnnotation(
						outline.x(), outline.y(), outline.width(), outline.height(), RgbColor.fromFx(fill.getValue()), RgbColor.fromFx(border.getValue())));
			}
			return;
		}
		if (selected instanceof PdfAnnotation.LineAnnotation line) {
			Dialog<ButtonType> dialog = new Dialog<>();
			dialog.initOwner(stage);
			dialog.setTitle("Kolor linii");
			dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
			// Lines, arrows and free drawings store their colour as separate red, green and blue
			// channels rather than an RgbColor, so the picker is seeded with Color.rgb and its
			// result is split back into channels.
			ColorPicker color = new ColorPicker(Color.rgb(line.red(), line.green(), line.blue()));
			dialog.getDialogPane().setContent(color);
			if (dialog.showAndWait().filter(ButtonType.OK::equals).isPresent()) {
				RgbColor rgb = RgbColor.fromFx(color.getValue());
				pageCanvas.updateSelectedAnnotationStyle(new PdfAnnotation.LineAnnotation(
						line.startX(), line.startY(), line.endX(), line.endY(), rgb.red(), rgb.green(), rgb.blue()));
			}
			return;
		}
		if (selected instanceof PdfAnnotation.ArrowAnnotation arrow) {
			Dialog<ButtonType> dialog = new Dialog<>();
			dialog.initOwner(stage);
			dialog.setTitle("Kolor strzalki");
			dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
			ColorPicker color = new ColorPicker(Color.rgb(arrow.red(), arrow.green(), arrow.blue()));
			dialog.getDialogPane().setContent(color);
			if (dialog.showAndWait().filter(ButtonType.OK::equals).isPresent()) {
				RgbColor rgb = RgbColor.fromFx(color.getValue());
				pageCanvas.updateSelectedAnnotationStyle(new PdfAnnotation.ArrowAnnotation(
						arrow.startX(), arrow.startY(), arrow.endX(), arrow.endY(), rgb.red(), rgb.green(), rgb.blue()));
			}
			return;
		}
		if (selected instanceof PdfAnnotation.FreeDrawAnnotation freeDraw) {
			Dialog<ButtonType> dialog = new Dialog<>();
			dialog.initOwner(stage);
			dialog.setTitle("Kolor rysowania");
			dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
			ColorPicker color = new ColorPicker(Color.rgb(freeDraw.red(), freeDraw.green(), freeDraw.blue()));
			dialog.getDialogPane().setContent(color);
			if (dialog.showAndWait().filter(ButtonType.OK::equals).isPresent()) {
				RgbColor rgb = RgbColor.fromFx(color.getValue());
				// The new free drawing reuses the same point list, so only its colour changes.
				pageCanvas.updateSelectedAnnotationStyle(new PdfAnnotation.FreeDrawAnnotation(freeDraw.points(), rgb.red(), rgb.green(), rgb.blue()));
			}
		}
	}

	/**
	 * Note and outline each ask for two colours in two separate dialogs; cancelling one keeps only
	 * that colour. In NONE mode nothing happens, and updateAnnotationButtons keeps the Style
	 * button disabled in that case when nothing is selected.
	 */
	private void configureDefaultStyle() {
		ToolMode toolMode = pageCanvas.currentToolMode();
		if (toolMode == ToolMode.NOTE) {
			defaultNoteFill = chooseColor("Kolor tla dopisku", defaultNoteFill);
			defaultNoteBorder = chooseColor("Kolor ramki dopisku", defaultNoteBorder);
		} else if (toolMode == ToolMode.HIGHLIGHT) {
			defaultHighlightFill = chooseColor("Kolor markera", defaultHighlightFill);
		} else if (toolMode == ToolMode.OUTLINE) {
			defaultOutlineFill = chooseColor("Kolor tla obrysu", defaultOutlineFill);
			defaultOutlineBorder = chooseColor("Kolor ramki obrysu", defaultOutlineBorder);
		} else if (toolMode == ToolMode.LINE) {
			defaultLineColor = chooseColor("Kolor linii", defaultLineColor);
		} else if (toolMode == ToolMode.ARROW) {
			defaultArrowColor = chooseColor("Kolor strzalki", defaultArrowColor);
		} else if (toolMode == ToolMode.FREE_DRAW) {
			defaultFreeDrawColor = chooseColor("Kolor rysowania", defaultFreeDrawColor);
		}
	}

	/**
	 * Returns the unchanged current colour when the dialog is cancelled, so callers can always
	 * assign the result.
	 */
	private RgbColor chooseColor(String title, RgbColor current) {
		Dialog<ButtonType> dialog = new Dialog<>();
		dialog.initOwner(stage);
		dialog.setTitle(title);
		dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
		ColorPicker picker = new ColorPicker(current.fx());
		dialog.getDialogPane().setContent(picker);
		if (dialog.showAndWait().filter(ButtonType.OK::equals).isPresent()) {
			return RgbColor.fromFx(picker.getValue());
		}
		return current;
	}

	/**
	 * Returns the text on OK and null on Cancel. The focus request is queued with runLater after
	 * the dialog is shown, so the text area has focus once the window is visible.
	 */
	private String showNoteDialog(String initialText) {
		Dialog<ButtonType> dialog = new Dialog<>();
		dialog.initOwner(stage);
		dialog.setTitle("Dopisek");
		dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
		TextArea area = new TextArea(initialText);
		area.setPrefColumnCount(30);
		area.setPrefRowCount(8);
		dialog.getDialogPane().setContent(area);
		dialog.setOnShown(event -> Platform.runLater(area::requestFocus));
		return dialog.showAndWait().filter(ButtonType.OK::equals).map(button -> area.getText()).orElse(null);
	}

	/**
	 * Line, arrow and free-draw colours are not affected; they follow the border picker instead.
	 */
	private void applyDefaultFillColor(RgbColor color) {
		defaultNoteFill = color;
		defaultHighlightFill = color;
		defaultOutlineFill = color;
	}

	/**
	 * Every stroke-like default follows the border picker: note and outline borders, lines, free
	 * drawing and arrows.
	 */
	private void applyDefaultBorderColor(RgbColor color) {
		defaultNoteBorder = color;
		defaultOutlineBorder = color;
		defaultLineColor = color;
		defaultFreeDrawColor = color;
		defaultArrowColor = color;
	}

	private Button iconButton(String iconKey, String tooltipText) {
		return iconButton(iconKey, tooltipText, "");
	}

	/**
	 * Icon and caption are stacked in a VBox used as the button graphic, so every toolbar button
	 * has the same icon-over-caption layout.
	 */
	private Button iconButton(String iconKey, String tooltipText, String caption) {
		Node iconGraphic = createToolbarIcon(iconKey);
		VBox box = new VBox(4, iconGraphic, captionLabel(caption));
		box.setAlignment(Pos.CENTER);
		Button button = new Button();
		button.setGraphic(box);
		styleIconButton(button, tooltipText);
		return button;
	}

	private void styleIconButton(Button button, String tooltipText) {
		button.setPrefWidth(82);
		button.setPrefHeight(68);
		button.setStyle("-fx-background-radius: 14; -fx-cursor: hand; -fx-padding: 4 8 4 8;");
		button.setTooltip(new Tooltip(tooltipText));
	}

	/**
	 * The switch has no default branch, so adding a ToolMode constant will not compile until it
	 * gets an icon key here.
	 */
	private ToggleButton iconToggle(ToolMode mode) {
		String iconKey = switch (mode) {
		case NONE -> "select";
		case NOTE -> "note";
		case HIGHLIGHT -> "highlight";
		case OUTLINE -> "outline";
		case ARROW -> "arrow";
		case LINE -> "line";
		case FREE_DRAW -> "free";
		};
		Node iconGraphic = createToolbarIcon(iconKey);
		VBox box = new VBox(4, iconGraphic, captionLabel(mode.label()));
		box.setAlignment(Pos.CENTER);
		ToggleButton button = new ToggleButton();
		button.setGraphic(box);
		button.setPrefWidth(86);
		button.setPrefHeight(68);
		button.setStyle("-fx-background-radius: 14; -fx-cursor: hand; -fx-padding: 4 8 4 8;");
		button.setTooltip(new Tooltip(mode.label()));
		return button;
	}

	/**
	 * Draws a 30 by 30 vector icon per key, with a dark stroke and fill unless a case sets its own
	 * colours; an unknown key yields a plain filled dot.
	 */
	private Node createToolbarIcon(String iconKey) {
		Canvas canvas = new Canvas(30, 30);
		GraphicsContext gc = canvas.getGraphicsContext2D();
		gc.setLineWidth(2.2);
		gc.setStroke(Color.web("#243042"));
		gc.setFill(Color.web("#243042"));
		switch (iconKey) {
		case "open" -> {
			gc.strokeRoundRect(5, 11, 20, 12, 3, 3);
			gc.fillRect(7, 8, 7, 4);
			gc.strokeLine(5, 11, 10, 7);
			gc.strokeLine(10, 7, 22, 7);
		}
		case "save-editable" -> {
			gc.strokeRoundRect(6, 5, 18, 20, 3, 3);
			gc.strokeRect(9, 8, 10, 5);
			gc.fillRect(11, 17, 8, 5);
			gc.setStroke(Color.web("#A855F7"));
			gc.strokeLine(18, 22, 24, 16);
			gc.strokeLine(19, 24, 25, 18);
		}
		case "save-permanent" -> {
			gc.strokeRoundRect(6, 5, 18, 20, 3, 3);
			gc.strokeRect(9, 8, 10, 5);
			gc.fillRect(10, 16, 10, 7);
		}
		case "delete-page" -> {
			gc.strokeRect(9, 9, 12, 14);
			gc.strokeLine(7, 9, 23, 9);
			gc.strokeLine(12, 6, 18, 6);
			gc.strokeLine(12, 12, 12, 20);
			gc.strokeLine(15, 12, 15, 20);
			gc.strokeLine(18, 12, 18, 20);
		}
		case "prev" -> {
			gc.fillPolygon(new double[] { 20, 10, 20 }, new double[] { 7, 15, 23 }, 3);
			gc.strokeLine(8, 7, 8, 23);
		}
		case "next" -> {
			gc.fillPolygon(new double[] { 10, 20, 10 }, new double[] { 7, 15, 23 }, 3);
			gc.strokeLine(22, 7, 22, 23);
		}
		case "zoom-out", "zoom-in" -> {
			gc.strokeOval(5, 5, 14, 14);
			gc.strokeLine(16, 16, 24, 24);
			gc.strokeLine(8, 12, 16, 12);
			if ("zoom-in".equals(iconKey)) {
				gc.strokeLine(12, 8, 12, 16);
			}
		}
		case "select" -> {
			gc.strokeOval(11, 11, 8, 8);
			gc.strokeLine(15, 4, 15, 10);
			gc.strokeLine(15, 20, 15, 26);
			gc.strokeLine(4, 15, 10, 15);
			gc.strokeLine(20, 15, 26, 15);
		}
		case "note" -> {
			gc.setFill(Color.web("#F8E58A"));
			gc.fillRoundRect(6, 6, 18, 18, 4, 4);
			gc.setStroke(Color.web("#7A6113"));
			gc.strokeRoundRect(6, 6, 18, 18, 4, 4);
			gc.strokeLine(10, 12, 20, 12);
			gc.strokeLine(10, 16, 18, 16);
		}
		case "highlight" -> {
			gc.setFill(Color.web("#FCD34D"));
			gc.fillRect(5, 16, 20, 7);
			gc.setStroke(Color.web("#D97706"));
			gc.strokeLine(8, 7, 22, 12);
			gc.strokeLine(22, 12, 18, 16);
			gc.strokeRect(5, 16, 20, 7);
		}
		case "outline" -> {
			gc.setStroke(Color.web("#DC2626"));
			gc.strokeRect(6, 7, 18, 16);
			gc.setStroke(Color.web("#94A3B8"));
			gc.strokeLine(9, 10, 21, 10);
			gc.strokeLine(9, 20, 21, 20);
		}
		case "arrow" -> {
			gc.setStroke(Color.web("#DC2626"));
			gc.strokeLine(6, 23, 23, 10);
			gc.strokeLine(23, 10, 17, 10);
			gc.strokeLine(23, 10, 23, 16);
		}
		case "line" -> {
			gc.setStroke(Color.web("#DC2626"));
			gc.strokeLine(6, 22, 24, 8);
		}
		case "free" -> {
			gc.setStroke(Color.web("#DC2626"));
			gc.beginPath();
			gc.moveTo(5, 20);
			gc.bezierCurveTo(9, 10, 15, 24, 19, 14);
			gc.bezierCurveTo(21, 10, 23, 11, 25, 18);
			gc.stroke();
		}
		case "edit-annotation" -> {
			gc.strokeLine(7, 22, 20, 9);
			gc.strokeLine(18, 7, 22, 11);
			gc.strokeRect(7, 22, 4, 4);
		}
		case "delete-annotation" -> {
			gc.setStroke(Color.web("#DC2626"));
			gc.strokeLine(8, 8, 22, 22);
			gc.strokeLine(22, 8, 8, 22);
			gc.setStroke(Color.web("#243042"));
			gc.strokeRect(6, 6, 18, 18);
		}
		case "style" -> {
			gc.setFill(Color.web("#8B5CF6"));
			gc.fillRect(6, 8, 8, 14);
			gc.setFill(Color.web("#EF4444"));
			gc.fillRect(16, 8, 8, 14);
			gc.setStroke(Color.web("#243042"));
			gc.strokeRect(6, 8, 8, 14);
			gc.strokeRect(16, 8, 8, 14);
		}
		case "page-numbers" -> {
			gc.setStroke(Color.web("#243042"));
			gc.strokeRect(6, 6, 18, 18);
			gc.strokeLine(10, 12, 20, 12);
			gc.strokeLine(10, 18, 20, 18);
			gc.strokeLine(10, 24, 20, 24);
		}
		default -> gc.fillOval(10, 10, 10, 10);
		}
		return canvas;
	}

	private Label captionLabel(String caption) {
		Label label = new Label(caption);
		label.setStyle("-fx-font-size: 10px; -fx-font-weight: 600;");
		return label;
	}

	private VBox iconBox(String iconKey, String caption) {
		VBox box = new VBox(4, createToolbarIcon(iconKey), captionLabel(caption));
		box.setAlignment(Pos.CENTER);
		return box;
	}

	private VBox toolbarPicker(String label, ColorPicker picker) {
		Label text = new Label(label);
		text.setStyle("-fx-font-size: 10px; -fx-font-weight: 600;");
		VBox box = new VBox(2, picker, text);
		box.setAlignment(Pos.CENTER);
		return box;
	}

	private void styleToolbarPicker(ColorPicker picker) {
		picker.setPrefWidth(82);
		picker.setPrefHeight(38);
		picker.setStyle("-fx-background-radius: 14;");
	}

	/**
	 * Selecting the toggle fires the toolGroup listener, which updates the canvas mode and the
	 * status text, so this is the way to switch tools from code with the toolbar kept in sync.
	 */
	private void activateTool(ToolMode mode) {
		toolGroup.getToggles().stream()
				.filter(toggle -> toggle.getUserData() == mode)
				.findFirst()
				.ifPresent(toolGroup::selectToggle);
	}

	/**
	 * Moves by delta and clamps to the first and last page. With no selection the start index is
	 * 0, so Next goes to the second page; a selected page no longer in the list gives indexOf -1,
	 * so Next goes to the first page.
	 */
	private void selectAdjacentPage(int delta) {
		if (workspace.pages().isEmpty()) {
			return;
		}
		int index = selectedPage == null ? 0 : workspace.pages().indexOf(selectedPage);
		int next = Math.max(0, Math.min(workspace.pages().size() - 1, index + delta));
		selectPage(workspace.pages().get(next));
	}

	/**
	 * Delete is enabled for any selection and Edit only for notes. Style is enabled when something
	 * is selected or a drawing tool is active, because with no selection it edits that tool's
	 * defaults.
	 */
	private void updateAnnotationButtons() {
		boolean hasSelection = pageCanvas.hasSelectedAnnotation();
		deleteAnnotationButton.setDisable(!hasSelection);
		editAnnotationButton.setDisable(!pageCanvas.canEditSelectedAnnotation());
		styleButton.setDisable(!hasSelection && pageCanvas.currentToolMode() == ToolMode.NONE);
	}

	private void deleteSelectedAnnotation() {
		if (pageCanvas.deleteSelectedAnnotation()) {
			updateAnnotationButtons();
			status("Usunieto adnotacje.");
		}
	}

	/**
	 * A cancelled dialog (null) or blank text leaves the note unchanged.
	 */
	private void editSelectedAnnotation() {
		if (!pageCanvas.canEditSelectedAnnotation()) {
			return;
		}
		String value = showNoteDialog(pageCanvas.selectedNoteText());
		if (value != null && !value.trim().isEmpty()) {
			pageCanvas.updateSelectedNoteText(value);
			updateAnnotationButtons();
			status("Zmieniono dopisek.");
		}
	}

	/**
	 * A drag without files can give a null list, which counts as no PDF files.
	 */
	private boolean hasPdfFiles(List<File> files) {
		return files != null && files.stream().anyMatch(file -> file.getName().toLowerCase().endsWith(".pdf"));
	}

	private void status(String text) {
		statusLabel.setText(text);
	}

	/**
	 * The error is shown in a modal alert and then repeated in the status bar.
	 */
	private void showError(String title, Exception ex) {
		Alert alert = new Alert(Alert.AlertType.ERROR, ex.getMessage(), ButtonType.OK);
		alert.initOwner(stage);
		alert.setHeaderText(title);
		alert.showAndWait();
		status(title + ": " + ex.getMessage());
	}

	/**
	 * Rejects every annotation, so rendered bitmaps show only the page content; in the preview,
	 * annotations come solely from the overlay painting the page entry's list.
	 */
	private static final AnnotationFilter HIDE_ALL_ANNOTATIONS = annotation -> false;

	/**
	 * Preview pane stacking the rendered page bitmap, an overlay canvas of the same pixel size,
	 * and a label shown when no page is loaded. Annotations live in PDF units with y pointing up,
	 * while the overlay works in pixels with y pointing down; toPdfX, toPdfY and the inline scale
	 * expressions convert between the two.
	 */
	private final class PageCanvas extends Pane {
		private final ImageView imageView = new ImageView();
		private final Canvas overlay = new Canvas();
		private final Label emptyState = new Label("Wybierz strone, aby zobaczyc podglad.");

		private PageEntry pageEntry;
		private ToolMode toolMode = ToolMode.NONE;
		/**
		 * Page size in PDF units from the entry's display size; together with the overlay size it
		 * defines every conversion.
		 */
		private double pageWidth;
		private double pageHeight;
		/**
		 * Drag start and current positions are in overlay pixels, used for the live preview and
		 * for building shapes on release.
		 */
		private double dragStartX;
		private double dragStartY;
		private double dragCurrentX;
		private double dragCurrentY;
		private boolean dragging;
		private PdfAnnotation selectedAnnotation;
		/**
		 * Kept in step with selectedAnnotation so that replacements and removals hit the right
		 * list slot; -1 means nothing is selected.
		 */
		private int selectedAnnotationIndex = -1;
		private boolean movingSelection;
		/**
		 * PDF position of the previous drag event; moves apply the difference from it, so each
		 * event shifts the annotation only by the latest movement.
		 */
		private double lastDragPdfX;
		private double lastDragPdfY;
		private AnnotationDragMode annotationDragMode = AnnotationDragMode.NONE;
		/**
		 * Free-hand points as a flat list of x, y pairs in PDF units; a drawing needs at least 4
		 * values, that is two points.
		 */
		private final List<Double> freeDrawPoints = new ArrayList<>();
		private double zoom = 1.0;

		/**
		 * The mouse handlers are attached to the overlay, so event coordinates are local to the
		 * overlay and the page bitmap under it.
		 */
		private PageCanvas() {
			setPadding(new Insets(12));
			imageView.setPreserveRatio(true);
			emptyState.setStyle("-fx-font-size: 18px; -fx-text-fill: #d7dde5;");
			getChildren().addAll(imageView, overlay, emptyState);
			setStyle("-fx-background-color: #2a2f36;");
			widthProperty().addListener((obs, oldValue, newValue) -> layoutCanvas());
			overlay.addEventHandler(MouseEvent.MOUSE_CLICKED, this::handleClick);
			overlay.addEventHandler(MouseEvent.MOUSE_PRESSED, this::handlePressed);
			overlay.addEventHandler(MouseEvent.MOUSE_DRAGGED, this::handleDragged);
			overlay.addEventHandler(MouseEvent.MOUSE_RELEASED, this::handleReleased);
		}

		/**
		 * Choosing a drawing tool drops the current selection; switching back to NONE keeps it,
		 * which handleClick relies on after placing a note.
		 */
		private void setToolMode(ToolMode toolMode) {
			this.toolMode = toolMode;
			if (toolMode != ToolMode.NONE) {
				clearSelection();
			}
			redrawOverlay();
		}

		/**
		 * Renders at 140 DPI with annotations hidden, so a page 612 units wide becomes about 1190
		 * px and one PDF unit is about 1.94 px. A null entry hides the bitmap, shrinks the overlay
		 * to zero and shows the empty-state label.
		 */
		private void showPage(PageEntry pageEntry) {
			this.pageEntry = pageEntry;
			clearSelection();
			if (pageEntry == null) {
				imageView.setImage(null);
				overlay.setWidth(0);
				overlay.setHeight(0);
				emptyState.setVisible(true);
				redrawOverlay();
				return;
			}
			try {
				PDFRenderer renderer = new PDFRenderer(pageEntry.sourceDocument());
				renderer.setAnnotationsFilter(HIDE_ALL_ANNOTATIONS);
				BufferedImage bufferedImage = renderer.renderImageWithDPI(pageEntry.sourcePageIndex(), 140f, ImageType.RGB);
				imageView.setImage(SwingFXUtils.toFXImage(bufferedImage, null));
				pageWidth = pageEntry.displayWidth();
				pageHeight = pageEntry.displayHeight();
				emptyState.setVisible(false);
				layoutCanvas();
				redrawOverlay();
				status("Podglad strony gotowy.");
			} catch (IOException ex) {
				showError("Nie udalo sie wyrenderowac strony", ex);
			}
		}

		/**
		 * Pane layout runs on every pass, so the bitmap and overlay positions and the overlay size
		 * are reapplied each time.
		 */
		@Override
		protected void layoutChildren() {
			super.layoutChildren();
			layoutCanvas();
		}

		/**
		 * Places the bitmap and overlay 16 px from the top left and asks for a size 32 px larger
		 * than the image, 16 px on each side, which is what the surrounding scroll pane sees.
		 */
		private void layoutCanvas() {
			Image image = imageView.getImage();
			if (image == null) {
				emptyState.relocate(40, 40);
				return;
			}
			double x = 16;
			double y = 16;
			imageView.relocate(x, y);
			overlay.relocate(x, y);
			overlay.setWidth(image.getWidth());
			overlay.setHeight(image.getHeight());
			setPrefSize(image.getWidth() + 32, image.getHeight() + 32);
			emptyState.relocate(40, 40);
		}

		/**
		 * In selection mode a click re-runs hit testing; only the note tool creates anything on
		 * click, while the other drawing tools work through press, drag and release.
		 */
		private void handleClick(MouseEvent event) {
			if (pageEntry == null) {
				return;
			}
			if (toolMode == ToolMode.NONE) {
				selectAnnotationAt(event.getX(), event.getY());
				return;
			}
			if (toolMode != ToolMode.NOTE) {
				return;
			}
			double pdfX = toPdfX(event.getX());
			double pdfY = toPdfY(event.getY());
			String text = showNoteDialog("");
			if (text != null && !text.trim().isEmpty()) {
				// The note is added, selected, and the tool switched back to NONE. The selection
				// is set before activateTool, because switching to NONE does not clear it.
				PdfAnnotation.NoteAnnotation note = PdfAnnotation.NoteAnnotation.create(pdfX, pdfY, text, defaultNoteFill, defaultNoteBorder);
				pageEntry.annotations().add(note);
				selectedAnnotationIndex = pageEntry.annotations().size() - 1;
				selectedAnnotation = note;
				activateTool(ToolMode.NONE);
				updateAnnotationButtons();
				redrawOverlay();
				status("Dodano dopisek.");
			}
		}

		private void handlePressed(MouseEvent event) {
			if (pageEntry == null) {
				return;
			}
			// resolveDragMode falls back to MOVE when no handle is hit, so any selected annotation
			// starts a move or resize here. Panning is turned off so the drag edits the annotation
			// instead of scrolling, and is turned back on when the mouse is released.
			if (toolMode == ToolMode.NONE) {
				selectAnnotationAt(event.getX(), event.getY());
				if (selectedAnnotation != null) {
					annotationDragMode = resolveDragMode(event.getX(), event.getY());
					movingSelection = annotationDragMode != AnnotationDragMode.NONE;
					previewScroll.setPannable(false);
					lastDragPdfX = toPdfX(event.getX());
					lastDragPdfY = toPdfY(event.getY());
					event.consume();
				}
				return;
			}
			// Only the rectangle, segment and free-draw tools start a rubber-band drag; in other
			// modes the press is left to the click handler.
			if (toolMode != ToolMode.HIGHLIGHT && toolMode != ToolMode.OUTLINE && toolMode != ToolMode.ARROW && toolMode != ToolMode.LINE && toolMode != ToolMode.FREE_DRAW) {
				return;
			}
			dragStartX = event.getX();
			dragStartY = event.getY();
			dragCurrentX = dragStartX;
			dragCurrentY = dragStartY;
			dragging = true;
			freeDrawPoints.clear();
			// The first free-hand point is recorded at the press position, so even a short stroke
			// has a start.
			if (toolMode == ToolMode.FREE_DRAW) {
				freeDrawPoints.add(toPdfX(dragStartX));
				freeDrawPoints.add(toPdfY(dragStartY));
			}
			previewScroll.setPannable(false);
			redrawOverlay();
			event.consume();
		}

		private void handleDragged(MouseEvent event) {
			// The updated annotation replaces the old one at the selected index, and lastDragPdf
			// moves to the current point so the next event applies only the new movement.
			if (movingSelection && selectedAnnotation != null && selectedAnnotationIndex >= 0) {
				double pdfX = toPdfX(event.getX());
				double pdfY = toPdfY(event.getY());
				PdfAnnotation updated = updateDraggedAnnotation(pdfX, pdfY);
				pageEntry.annotations().set(selectedAnnotationIndex, updated);
				selectedAnnotation = updated;
				lastDragPdfX = pdfX;
				lastDragPdfY = pdfY;
				redrawOverlay();
				event.consume();
				return;
			}
			if (!dragging) {
				return;
			}
			dragCurrentX = event.getX();
			dragCurrentY = event.getY();
			if (toolMode == ToolMode.FREE_DRAW) {
				freeDrawPoints.add(toPdfX(dragCurrentX));
				freeDrawPoints.add(toPdfY(dragCurrentY));
			}
			redrawOverlay();
			event.consume();
		}

		/**
		 * Finishes whatever the press started: a selection move just re-enables panning. A drawing
		 * drag turns the pixel rectangle or segment into a new annotation in PDF units, unless the
		 * size check discards it. New shapes are added unselected.
		 */
		private void handleReleased(MouseEvent event) {
			if (movingSelection) {
				movingSelection = false;
				annotationDragMode = AnnotationDragMode.NONE;
				previewScroll.setPannable(true);
				status("Przesunieto adnotacje.");
				event.consume();
				return;
			}
			if (!dragging || pageEntry == null) {
				return;
			}
			dragging = false;
			previewScroll.setPannable(true);
			dragCurrentX = event.getX();
			dragCurrentY = event.getY();
			if (toolMode == ToolMode.FREE_DRAW) {
				// Fewer than 4 values means a single point, and no drawing is stored in that case.
				if (freeDrawPoints.size() >= 4) {
					pageEntry.annotations().add(new PdfAnnotation.FreeDrawAnnotation(new ArrayList<>(freeDrawPoints), defaultFreeDrawColor.red(), defaultFreeDrawColor.green(), defaultFreeDrawColor.blue()));
					status("Dodano rysowanie odr\u0119czne.");
				}
				freeDrawPoints.clear();
				redrawOverlay();
				event.consume();
				return;
			}
			double x1 = Math.min(dragStartX, dragCurrentX);
			double y1 = Math.min(dragStartY, dragCurrentY);
			double x2 = Math.max(dragStartX, dragCurrentX);
			double y2 = Math.max(dragStartY, dragCurrentY);
			// Clicks and jitter smaller than 4 px are discarded: a rectangle under 4 px on either
			// side, a line or arrow shorter than 4 px.
			boolean segment = toolMode == ToolMode.ARROW || toolMode == ToolMode.LINE;
			if (segment ? Math.hypot(x2 - x1, y2 - y1) < 4 : Math.abs(x2 - x1) < 4 || Math.abs(y2 - y1) < 4) {
				redrawOverlay();
				return;
			}
			// The rectangle is converted with y flipped, so pdfY is the bottom edge. For example,
			// a 1190 by 1540 overlay on a 612 by 792 page and a drag from (119, 154) to (357, 308)
			// give x 61.2, width 122.4, height 79.2 and y = 792 - 79.2 - 79.2 = 633.6.
			double pdfX = toPdfX(x1);
			double pdfWidth = (x2 - x1) * pageWidth / overlay.getWidth();
			double pdfHeight = (y2 - y1) * pageHeight / overlay.getHeight();
			double pdfY = pageHeight - (y1 * pageHeight / overlay.getHeight()) - pdfHeight;
			if (toolMode == ToolMode.HIGHLIGHT) {
				pageEntry.annotations().add(new PdfAnnotation.HighlightAnnotation(pdfX, pdfY, pdfWidth, pdfHeight, defaultHighlightFill, defaultHighlightOpacity));
				status("Dodano zaznaczenie markerem.");
			} else if (toolMode == ToolMode.OUTLINE) {
				pageEntry.annotations().add(new PdfAnnotation.OutlineAnnotation(pdfX, pdfY, pdfWidth, pdfHeight, defaultOutlineFill, defaultOutlineBorder));
				status("Dodano obrys.");
			} else if (toolMode == ToolMode.ARROW) {
				// Segments use the raw start and end points instead of the min and max corners, so
				// the arrow head stays at the release point.
				double pdfStartX = toPdfX(dragStartX);
				double pdfStartY = toPdfY(dragStartY);
				double pdfEndX = toPdfX(dragCurrentX);
				double pdfEndY = toPdfY(dragCurrentY);
				pageEntry.annotations().add(new PdfAnnotation.ArrowAnnotation(pdfStartX, pdfStartY, pdfEndX, pdfEndY, defaultArrowColor.red(), defaultArrowColor.green(), defaultArrowColor.blue()));
				status("Dodano strzalke.");
			} else if (toolMode == ToolMode.LINE) {
				pageEntry.annotations().add(new PdfAnnotation.LineAnnotation(toPdfX(dragStartX), toPdfY(dragStartY), toPdfX(dragCurrentX), toPdfY(dragCurrentY), defaultLineColor.red(), defaultLineColor.green(), defaultLineColor.blue()));
				status("Dodano linie.");
			}
			redrawOverlay();
			event.consume();
		}

		/**
		 * Annotations are tested from last to first, so the most recently added one, which is
		 * painted on top, wins where shapes overlap; a click on empty space clears the selection.
		 */
		private void selectAnnotationAt(double canvasX, double canvasY) {
			if (pageEntry == null) {
				clearSelection();
				return;
			}
			// A press on a handle of the selected annotation keeps it, also where the dot lies
			// outside the box that hitTest covers.
			if (selectedAnnotation != null && resolveDragMode(canvasX, canvasY) != AnnotationDragMode.MOVE) {
				return;
			}
			double pdfX = toPdfX(canvasX);
			double pdfY = toPdfY(canvasY);
			selectedAnnotation = null;
			selectedAnnotationIndex = -1;
			for (int i = pageEntry.annotations().size() - 1; i >= 0; i--) {
				PdfAnnotation annotation = pageEntry.annotations().get(i);
				if (annotation.hitTest(pdfX, pdfY)) {
					selectedAnnotation = annotation;
					selectedAnnotationIndex = i;
					break;
				}
			}
			updateAnnotationButtons();
			redrawOverlay();
		}

		/**
		 * Maps a press to what should be dragged: a corner handle for notes, highlights and
		 * outlines, an endpoint for arrows and lines, and MOVE otherwise. Free drawings have no
		 * handles and always move. Lines reuse the ARROW_START and ARROW_END modes for their
		 * endpoints.
		 */
		private AnnotationDragMode resolveDragMode(double canvasX, double canvasY) {
			if (selectedAnnotation instanceof PdfAnnotation.NoteAnnotation note) {
				return resolveNoteHandle(note, canvasX, canvasY);
			}
			if (selectedAnnotation instanceof PdfAnnotation.HighlightAnnotation highlight) {
				return resolveRectHandle(highlight.x(), highlight.y(), highlight.width(), highlight.height(), canvasX, canvasY);
			}
			if (selectedAnnotation instanceof PdfAnnotation.OutlineAnnotation outline) {
				return resolveRectHandle(outline.x(), outline.y(), outline.width(), outline.height(), canvasX, canvasY);
			}
			if (selectedAnnotation instanceof PdfAnnotation.ArrowAnnotation arrow) {
				double startCanvasX = arrow.startX() * overlay.getWidth() / pageWidth;
				double startCanvasY = (pageHeight - arrow.startY()) * overlay.getHeight() / pageHeight;
				double endCanvasX = arrow.endX() * overlay.getWidth() / pageWidth;
				double endCanvasY = (pageHeight - arrow.endY()) * overlay.getHeight() / pageHeight;
				if (Math.hypot(canvasX - startCanvasX, canvasY - startCanvasY) <= HANDLE_RADIUS + 2) {
					return AnnotationDragMode.ARROW_START;
				}
				if (Math.hypot(canvasX - endCanvasX, canvasY - endCanvasY) <= HANDLE_RADIUS + 2) {
					return AnnotationDragMode.ARROW_END;
				}
			}
			if (selectedAnnotation instanceof PdfAnnotation.LineAnnotation line) {
				double startCanvasX = line.startX() * overlay.getWidth() / pageWidth;
				double startCanvasY = (pageHeight - line.startY()) * overlay.getHeight() / pageHeight;
				double endCanvasX = line.endX() * overlay.getWidth() / pageWidth;
				double endCanvasY = (pageHeight - line.endY()) * overlay.getHeight() / pageHeight;
				if (Math.hypot(canvasX - startCanvasX, canvasY - startCanvasY) <= HANDLE_RADIUS + 2) {
					return AnnotationDragMode.ARROW_START;
				}
				if (Math.hypot(canvasX - endCanvasX, canvasY - endCanvasY) <= HANDLE_RADIUS + 2) {
					return AnnotationDragMode.ARROW_END;
				}
			}
			return AnnotationDragMode.MOVE;
		}

		/**
		 * A note's y is its top edge and the bottom is y - height, the reverse of highlights and
		 * outlines. When the note is tiny and corners overlap, the first corner checked wins.
		 */
		private AnnotationDragMode resolveNoteHandle(PdfAnnotation.NoteAnnotation note, double canvasX, double canvasY) {
			double left = note.x() * overlay.getWidth() / pageWidth;
			double right = (note.x() + note.width()) * overlay.getWidth() / pageWidth;
			double top = (pageHeight - note.y()) * overlay.getHeight() / pageHeight;
			double bottom = (pageHeight - (note.y() - note.height())) * overlay.getHeight() / pageHeight;
			if (isNearHandle(canvasX, canvasY, left, top)) {
				return AnnotationDragMode.RESIZE_NW;
			}
			if (isNearHandle(canvasX, canvasY, right, top)) {
				return AnnotationDragMode.RESIZE_NE;
			}
			if (isNearHandle(canvasX, canvasY, left, bottom)) {
				return AnnotationDragMode.RESIZE_SW;
			}
			if (isNearHandle(canvasX, canvasY, right, bottom)) {
				return AnnotationDragMode.RESIZE_SE;
			}
			return AnnotationDragMode.MOVE;
		}

		/**
		 * For highlights and outlines y is the bottom edge, so the top in canvas pixels comes from
		 * y + height.
		 */
		private AnnotationDragMode resolveRectHandle(double x, double y, double width, double height, double canvasX, double canvasY) {
			double left = x * overlay.getWidth() / pageWidth;
			double right = (x + width) * overlay.getWidth() / pageWidth;
			double top = (pageHeight - (y + height)) * overlay.getHeight() / pageHeight;
			double bottom = (pageHeight - y) * overlay.getHeight() / pageHeight;
			if (isNearHandle(canvasX, canvasY, left, top)) {
				return AnnotationDragMode.RESIZE_NW;
			}
			if (isNearHandle(canvasX, canvasY, right, top)) {
				return AnnotationDragMode.RESIZE_NE;
			}
			if (isNearHandle(canvasX, canvasY, left, bottom)) {
				return AnnotationDragMode.RESIZE_SW;
			}
			if (isNearHandle(canvasX, canvasY, right, bottom)) {
				return AnnotationDragMode.RESIZE_SE;
			}
			return AnnotationDragMode.MOVE;
		}

		/**
		 * Distances are in overlay pixels, which are not scaled by zoom, so on screen the grab
		 * zone grows with the zoom factor.
		 */
		private boolean isNearHandle(double canvasX, double canvasY, double handleX, double handleY) {
			return Math.hypot(canvasX - handleX, canvasY - handleY) <= HANDLE_RADIUS + 2;
		}

		/**
		 * Turns the pointer position into an updated annotation: MOVE translates by the step since
		 * the previous event, corner modes resize, and endpoint modes rebuild the segment with
		 * that end at the pointer. Any other combination translates.
		 */
		private PdfAnnotation updateDraggedAnnotation(double pdfX, double pdfY) {
			double deltaX = pdfX - lastDragPdfX;
			double deltaY = pdfY - lastDragPdfY;
			if (annotationDragMode == AnnotationDragMode.MOVE) {
				return selectedAnnotation.translate(deltaX, deltaY);
			}
			if (selectedAnnotation instanceof PdfAnnotation.NoteAnnotation note) {
				return resizeNote(note, pdfX, pdfY);
			}
			if (selectedAnnotation instanceof PdfAnnotation.HighlightAnnotation highlight) {
				return resizeRectangle(highlight, pdfX, pdfY, true);
			}
			if (selectedAnnotation instanceof PdfAnnotation.OutlineAnnotation outline) {
				return resizeRectangle(outline, pdfX, pdfY, false);
			}
			if (selectedAnnotation instanceof PdfAnnotation.ArrowAnnotation arrow) {
				if (annotationDragMode == AnnotationDragMode.ARROW_START) {
					return new PdfAnnotation.ArrowAnnotation(pdfX, pdfY, arrow.endX(), arrow.endY(), arrow.red(), arrow.green(), arrow.blue());
				}
				if (annotationDragMode == AnnotationDragMode.ARROW_END) {
					return new PdfAnnotation.ArrowAnnotation(arrow.startX(), arrow.startY(), pdfX, pdfY, arrow.red(), arrow.green(), arrow.blue());
				}
			}
			if (selectedAnnotation instanceof PdfAnnotation.LineAnnotation line) {
				if (annotationDragMode == AnnotationDragMode.ARROW_START) {
					return new PdfAnnotation.LineAnnotation(pdfX, pdfY, line.endX(), line.endY(), line.red(), line.green(), line.blue());
				}
				if (annotationDragMode == AnnotationDragMode.ARROW_END) {
					return new PdfAnnotation.LineAnnotation(line.startX(), line.startY(), pdfX, pdfY, line.red(), line.green(), line.blue());
				}
			}
			return selectedAnnotation.translate(deltaX, deltaY);
		}

		/**
		 * The dragged corner follows the pointer, but each edge is clamped so the note keeps at
		 * least MIN_SHAPE_SIZE on both axes. For example, with right at 100, dragging NW to x 95
		 * gives left = min(95, 88) = 88, a width of 12.
		 */
		private PdfAnnotation resizeNote(PdfAnnotation.NoteAnnotation note, double pdfX, double pdfY) {
			double left = note.x();
			double right = note.x() + note.width();
			double top = note.y();
			double bottom = note.y() - note.height();
			switch (annotationDragMode) {
			case RESIZE_NW -> {
				left = Math.min(pdfX, right - MIN_SHAPE_SIZE);
				top = Math.max(pdfY, bottom + MIN_SHAPE_SIZE);
			}
			case RESIZE_NE -> {
				right = Math.max(pdfX, left + MIN_SHAPE_SIZE);
				top = Math.max(pdfY, bottom + MIN_SHAPE_SIZE);
			}
			case RESIZE_SW -> {
				left = Math.min(pdfX, right - MIN_SHAPE_SIZE);
				bottom = Math.min(pdfY, top - MIN_SHAPE_SIZE);
			}
			case RESIZE_SE -> {
				right = Math.max(pdfX, left + MIN_SHAPE_SIZE);
				bottom = Math.min(pdfY, top - MIN_SHAPE_SIZE);
			}
			default -> {
				return note.translate(pdfX - lastDragPdfX, pdfY - lastDragPdfY);
			}
			}
			return new PdfAnnotation.NoteAnnotation(left, top, right - left, top - bottom, "", note.text(), note.fillColor(), note.borderColor());
		}

		/**
		 * Same corner clamping as resizeNote but with y as the bottom edge. The highlight flag
		 * picks which type is rebuilt; the opacity and border initialisers are overwritten from
		 * the matching annotation, and each constructor uses only its own one.
		 */
		private PdfAnnotation resizeRectangle(PdfAnnotation annotation, double pdfX, double pdfY, boolean highlight) {
			double left;
			double right;
			double bottom;
			double top;
			RgbColor fillColor;
			RgbColor borderColor = RgbColor.RED;
			double opacity = 0.35;
			if (annotation instanceof PdfAnnotation.HighlightAnnotation rect) {
				left = rect.x();
				right = rect.x() + rect.width();
				bottom = rect.y();
				top = rect.y() + rect.height();
				fillColor = rect.fillColor();
				opacity = rect.opacity();
			} else if (annotation instanceof PdfAnnotation.OutlineAnnotation rect) {
				left = rect.x();
				right = rect.x() + rect.width();
				bottom = rect.y();
				top = rect.y() + rect.height();
				fillColor = rect.fillColor();
				borderColor = rect.borderColor();
			} else {
				return annotation;
			}
			switch (annotationDragMode) {
			case RESIZE_NW -> {
				left = Math.min(pdfX, right - MIN_SHAPE_SIZE);
				top = Math.max(pdfY, bottom + MIN_SHAPE_SIZE);
			}
			case RESIZE_NE -> {
				right = Math.max(pdfX, left + MIN_SHAPE_SIZE);
				top = Math.max(pdfY, bottom + MIN_SHAPE_SIZE);
			}
			case RESIZE_SW -> {
				left = Math.min(pdfX, right - MIN_SHAPE_SIZE);
				bottom = Math.min(pdfY, top - MIN_SHAPE_SIZE);
			}
			case RESIZE_SE -> {
				right = Math.max(pdfX, left + MIN_SHAPE_SIZE);
				bottom = Math.min(pdfY, top - MIN_SHAPE_SIZE);
			}
			default -> {
				return annotation.translate(pdfX - lastDragPdfX, pdfY - lastDragPdfY);
			}
			}
			double width = right - left;
			double height = top - bottom;
			if (highlight) {
				return new PdfAnnotation.HighlightAnnotation(left, bottom, width, height, fillColor, opacity);
			}
			return new PdfAnnotation.OutlineAnnotation(left, bottom, width, height, fillColor, borderColor);
		}

		/**
		 * Also refreshes the toolbar buttons; it does not repaint, so callers must redraw the
		 * overlay themselves.
		 */
		private void clearSelection() {
			selectedAnnotation = null;
			selectedAnnotationIndex = -1;
			movingSelection = false;
			updateAnnotationButtons();
		}

		private boolean hasSelectedAnnotation() {
			return selectedAnnotation != null && selectedAnnotationIndex >= 0;
		}

		private PdfAnnotation selectedAnnotation() {
			return selectedAnnotation;
		}

		private boolean canEditSelectedAnnotation() {
			return selectedAnnotation instanceof PdfAnnotation.NoteAnnotation;
		}

		private ToolMode currentToolMode() {
			return toolMode;
		}

		private String selectedNoteText() {
			if (selectedAnnotation instanceof PdfAnnotation.NoteAnnotation note) {
				return note.text();
			}
			return "";
		}

		private void updateSelectedNoteText(String text) {
			if (!(selectedAnnotation instanceof PdfAnnotation.NoteAnnotation note) || pageEntry == null || selectedAnnotationIndex < 0) {
				return;
			}
			PdfAnnotation.NoteAnnotation updated = new PdfAnnotation.NoteAnnotation(note.x(), note.y(), note.width(), note.height(), "", text, note.fillColor(), note.borderColor());
			pageEntry.annotations().set(selectedAnnotationIndex, updated);
			selectedAnnotation = updated;
			redrawOverlay();
		}

		/**
		 * Replaces whatever sits at the selected index, so callers must build the replacement from
		 * the selected annotation.
		 */
		private void updateSelectedAnnotationStyle(PdfAnnotation updatedAnnotation) {
			if (pageEntry == null || selectedAnnotationIndex < 0) {
				return;
			}
			pageEntry.annotations().set(selectedAnnotationIndex, updatedAnnotation);
			selectedAnnotation = updatedAnnotation;
			redrawOverlay();
		}

		/**
		 * The boolean result lets the Delete key handler consume the key only when something was
		 * removed.
		 */
		private boolean deleteSelectedAnnotation() {
			if (pageEntry == null || selectedAnnotationIndex < 0) {
				return false;
			}
			pageEntry.annotations().remove(selectedAnnotationIndex);
			clearSelection();
			redrawOverlay();
			return true;
		}

		/**
		 * Repaints from scratch in a fixed order: stored annotations, the page-number preview, the
		 * selection frame, then the live drag preview on top. Without a page or with a zero-size
		 * overlay it only clears.
		 */
		private void redrawOverlay() {
			GraphicsContext gc = overlay.getGraphicsContext2D();
			gc.clearRect(0, 0, overlay.getWidth(), overlay.getHeight());
			if (pageEntry == null || overlay.getWidth() <= 0 || overlay.getHeight() <= 0) {
				return;
			}
			double scaleX = overlay.getWidth() / pageWidth;
			double scaleY = overlay.getHeight() / pageHeight;
			for (PdfAnnotation annotation : pageEntry.annotations()) {
				annotation.paint(gc, scaleX, scaleY, pageHeight);
			}
			if (pageNumberSettings.enabled()) {
				// Page numbers get the page's 0-based position and the page count; the text is
				// drawn near the bottom centre, never closer than 8 px to the left edge.
				String number = pageNumberSettings.textForIndex(workspace.pages().indexOf(pageEntry), workspace.pages().size());
				gc.setFill(Color.web("#475569"));
				gc.fillText(number, Math.max(8, overlay.getWidth() / 2 - 10), overlay.getHeight() - 18);
			}
			if (selectedAnnotation != null) {
				paintSelection(gc, selectedAnnotation, scaleX, scaleY);
			}
			// The live preview is drawn directly in overlay pixels from the drag coordinates,
			// except free drawing, whose points are stored in PDF units and converted back.
			if (dragging && (toolMode == ToolMode.HIGHLIGHT || toolMode == ToolMode.OUTLINE || toolMode == ToolMode.ARROW || toolMode == ToolMode.LINE || toolMode == ToolMode.FREE_DRAW)) {
				double x = Math.min(dragStartX, dragCurrentX);
				double y = Math.min(dragStartY, dragCurrentY);
				double width = Math.abs(dragCurrentX - dragStartX);
				double height = Math.abs(dragCurrentY - dragStartY);
				if (toolMode == ToolMode.HIGHLIGHT) {
					gc.setFill(Color.color(defaultHighlightFill.fx().getRed(), defaultHighlightFill.fx().getGreen(), defaultHighlightFill.fx().getBlue(), defaultHighlightOpacity));
					gc.fillRect(x, y, width, height);
					gc.setStroke(defaultHighlightFill.fx());
					gc.setLineWidth(2);
					gc.strokeRect(x, y, width, height);
				} else if (toolMode == ToolMode.OUTLINE) {
					gc.setFill(defaultOutlineFill.fx());
					gc.fillRect(x, y, width, height);
					gc.setStroke(defaultOutlineBorder.fx());
					gc.setLineWidth(2);
					gc.strokeRect(x, y, width, height);
				} else if (toolMode == ToolMode.ARROW) {
					gc.setStroke(defaultArrowColor.fx());
					gc.setLineWidth(3);
					gc.strokeLine(dragStartX, dragStartY, dragCurrentX, dragCurrentY);
					// The head is two 14 px strokes at plus and minus 30 degrees behind the tip.
					// For a rightward drag the angle is 0, so both end about 12.1 px back and 7 px
					// above and below.
					double angle = Math.atan2(dragCurrentY - dragStartY, dragCurrentX - dragStartX);
					double headLength = 14;
					double leftX = dragCurrentX - headLength * Math.cos(angle - Math.PI / 6);
					double leftY = dragCurrentY - headLength * Math.sin(angle - Math.PI / 6);
					double rightX = dragCurrentX - headLength * Math.cos(angle + Math.PI / 6);
					double rightY = dragCurrentY - headLength * Math.sin(angle + Math.PI / 6);
					gc.strokeLine(dragCurrentX, dragCurrentY, leftX, leftY);
					gc.strokeLine(dragCurrentX, dragCurrentY, rightX, rightY);
				} else if (toolMode == ToolMode.LINE) {
					gc.setStroke(defaultLineColor.fx());
					gc.setLineWidth(3);
					gc.strokeLine(dragStartX, dragStartY, dragCurrentX, dragCurrentY);
				} else {
					gc.setStroke(defaultFreeDrawColor.fx());
					gc.setLineWidth(3);
					if (freeDrawPoints.size() >= 4) {
						gc.beginPath();
						gc.moveTo(freeDrawPoints.get(0) * scaleX, (pageHeight - freeDrawPoints.get(1)) * scaleY);
						for (int i = 2; i < freeDrawPoints.size(); i += 2) {
							gc.lineTo(freeDrawPoints.get(i) * scaleX, (pageHeight - freeDrawPoints.get(i + 1)) * scaleY);
						}
						gc.stroke();
					}
				}
			}
		}

		/**
		 * Draws a dashed frame 4 px outside the shape plus handle dots where handles exist. The
		 * dash pattern is reset at the end so later drawing on this context is solid.
		 */
		private void paintSelection(GraphicsContext gc, PdfAnnotation annotation, double scaleX, double scaleY) {
			gc.setStroke(Color.web("#00B894"));
			gc.setLineWidth(2);
			gc.setLineDashes(8, 6);
			if (annotation instanceof PdfAnnotation.NoteAnnotation note) {
				double x = note.x() * scaleX;
				double y = (pageHeight - note.y()) * scaleY;
				gc.strokeRoundRect(x - 4, y - 4, (note.width() * scaleX) + 8, (note.height() * scaleY) + 8, 12, 12);
				paintRectHandles(gc, x, y, note.width() * scaleX, note.height() * scaleY);
			} else if (annotation instanceof PdfAnnotation.HighlightAnnotation highlight) {
				double x = highlight.x() * scaleX;
				double y = (pageHeight - (highlight.y() + highlight.height())) * scaleY;
				gc.strokeRect(x - 4, y - 4, (highlight.width() * scaleX) + 8, (highlight.height() * scaleY) + 8);
				paintRectHandles(gc, x, y, highlight.width() * scaleX, highlight.height() * scaleY);
			} else if (annotation instanceof PdfAnnotation.OutlineAnnotation outline) {
				double x = outline.x() * scaleX;
				double y = (pageHeight - (outline.y() + outline.height())) * scaleY;
				gc.strokeRect(x - 4, y - 4, (outline.width() * scaleX) + 8, (outline.height() * scaleY) + 8);
				paintRectHandles(gc, x, y, outline.width() * scaleX, outline.height() * scaleY);
			} else if (annotation instanceof PdfAnnotation.ArrowAnnotation arrow) {
				double x1 = arrow.startX() * scaleX;
				double y1 = (pageHeight - arrow.startY()) * scaleY;
				double x2 = arrow.endX() * scaleX;
				double y2 = (pageHeight - arrow.endY()) * scaleY;
				paintHandle(gc, x1, y1);
				paintHandle(gc, x2, y2);
			} else if (annotation instanceof PdfAnnotation.LineAnnotation line) {
				double x1 = line.startX() * scaleX;
				double y1 = (pageHeight - line.startY()) * scaleY;
				double x2 = line.endX() * scaleX;
				double y2 = (pageHeight - line.endY()) * scaleY;
				paintHandle(gc, x1, y1);
				paintHandle(gc, x2, y2);
			} else if (annotation instanceof PdfAnnotation.FreeDrawAnnotation freeDraw) {
				// A free drawing has no handles, so only its bounding box is outlined, computed
				// from the x, y pairs.
				double minX = Double.POSITIVE_INFINITY;
				double maxX = Double.NEGATIVE_INFINITY;
				double minY = Double.POSITIVE_INFINITY;
				double maxY = Double.NEGATIVE_INFINITY;
				for (int i = 0; i < freeDraw.points().size(); i += 2) {
					minX = Math.min(minX, freeDraw.points().get(i));
					maxX = Math.max(maxX, freeDraw.points().get(i));
					minY = Math.min(minY, freeDraw.points().get(i + 1));
					maxY = Math.max(maxY, freeDraw.points().get(i + 1));
				}
				gc.strokeRect((minX * scaleX) - 4, ((pageHeight - maxY) * scaleY) - 4, ((maxX - minX) * scaleX) + 8, ((maxY - minY) * scaleY) + 8);
			}
			gc.setLineDashes(null);
		}

		/**
		 * The dots sit on the same four corners that resolveNoteHandle and resolveRectHandle test,
		 * in canvas pixels.
		 */
		private void paintRectHandles(GraphicsContext gc, double x, double y, double width, double height) {
			paintHandle(gc, x, y);
			paintHandle(gc, x + width, y);
			paintHandle(gc, x, y + height);
			paintHandle(gc, x + width, y + height);
		}

		private void paintHandle(GraphicsContext gc, double x, double y) {
			gc.setFill(Color.web("#00B894"));
			gc.fillOval(x - HANDLE_RADIUS / 2, y - HANDLE_RADIUS / 2, HANDLE_RADIUS, HANDLE_RADIUS);
		}

		/**
		 * Clamped to the slider range; the whole pane is scaled, and the Group around it makes the
		 * scroll pane use the scaled bounds.
		 */
		private void setZoom(double value) {
			zoom = Math.max(0.5, Math.min(2.5, value));
			setScaleX(zoom);
			setScaleY(zoom);
		}

		/**
		 * For example, 2.45 + 0.1 clamps to 2.5, so repeated zoom-in clicks stop at the maximum.
		 */
		private void adjustZoom(double delta) {
			setZoom(zoom + delta);
		}

		/**
		 * Assumes a page is shown; with a zero-width overlay the division gives a non-finite
		 * result.
		 */
		private double toPdfX(double canvasX) {
			return canvasX * pageWidth / overlay.getWidth();
		}

		/**
		 * Flips the axis: canvas y 0 maps to pageHeight (top of page) and the overlay's bottom
		 * maps to 0.
		 */
		private double toPdfY(double canvasY) {
			return pageHeight - (canvasY * pageHeight / overlay.getHeight());
		}
	}

	/**
	 * NONE means no annotation drag is in progress; ARROW_START and ARROW_END are used for both
	 * arrows and lines.
	 */
	private enum AnnotationDragMode {
		NONE,
		MOVE,
		RESIZE_NW,
		RESIZE_NE,
		RESIZE_SW,
		RESIZE_SE,
		ARROW_START,
		ARROW_END
	}

	/**
	 * Closes the workspace's documents before the platform shutdown continues.
	 */
	@Override
	public void stop() throws Exception {
		workspace.close();
		super.stop();
	}
}
