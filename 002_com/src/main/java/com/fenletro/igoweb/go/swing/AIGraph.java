package com.fenletro.igoweb.go.swing;

import com.fenletro.ai.AI;
import com.fenletro.client.KCGame;
import com.fenletro.client.swing.KGamePanel;
import com.fenletro.igoweb.go.sgf.Node;
import com.fenletro.igoweb.go.sgf.Tree;
import com.fenletro.igoweb.go.swing.sgf.SgfGamePanel;
import com.fenletro.igoweb.igoweb.client.Client;
import com.fenletro.igoweb.util.Event;
import com.fenletro.igoweb.util.EventListener;
import com.fenletro.shared.KGameType;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.Date;
import java.util.Random;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.Timer;
import javax.swing.border.BevelBorder;

import noisy.Noisy;

/**
 * JComponent that graphically shows AI predictions in a game.
 */
public class AIGraph extends JComponent implements MouseListener, MouseMotionListener, AI.UpdateListener {
    private static final int BLANK_SZ = 2;
	private boolean activated = false;
    private boolean activation_pending = false;
    private boolean enablable = false;
    private boolean review_mode = false;
    private AI.AIReviewState aiReviewState;
    private GlyphVector capsGV;
    private Rectangle2D capsBounds;
    private Timer animation;
    private Timer repaintDebounce = null;
    private Timer delayedDestruction = null;
    private Timer activateWhenTreeIsValidDebounce = null;

    // Noise source for the loading animation shown before any review data arrives
    private Noisy noise = new Noisy(new Random().nextInt(), 4.0f, 0.5f);

    // The fill colors used
    private Color whiteFillColor = new Color(200, 200, 200);
    private Color blackFillColor = new Color(62, 62, 62);

    private Color toggleOutlineColor = new Color(170, 170, 170);
    private Color fullReviewButtonBackground = new Color(51, 51, 51);
    private Color fullReviewButtonForeground = new Color(233, 206, 78);
    private Color toggleIndiciatorColor = new Color(75, 160, 251);

    // The prediction text color and its background
    private Color predictionFillColor = new Color(230, 230, 230);
    private Color predictionTextColor = new Color(0, 0, 0);

    // Grey shading for unprocessed moves
    private Color unprocessedFillColor = new Color(90, 80, 80);

    // Color of the vertical move line
    private Color moveLineColor = new Color(20, 146, 43);

    private Color blueBackgroundColor = new Color(10, 10, 90);

    private Color redBallColor = new Color(255, 80, 80);

    // Color of the line showing the score/win rate of the current variation
    private Color variationLineColor = new Color(128, 255, 128);

    private GamePanel gamePanel;

	// Fixed size for predictions
	private static final int font_size = 12;

	private static final Font font = new Font(Font.SANS_SERIF, Font.PLAIN, font_size);

	// Font render context used to lay out the prediction text
	private static final FontRenderContext baseFRC =
			new FontRenderContext(
					new AffineTransform(), // No transform
					true, // Antialiasing
					true); // Fractional metrics

    // The offset and dimensions of the win rate toggle
    private static final int winRateScoreToggleAreaWidth = 24;
    private static final int winRateScoreToggleAreaHeight = 14;
    private int freeReviewWidth = 0;

    private static int freeReviewHeight = 14;

    // The calculated width of the win rate text
    private int winRateTextWidth = 0;


    /**
     * Listens to events in the GamePanel that owns this AIGraph.  The primary thing
     * we're looking for is if a game ends, so we can automatically turn on AI analysis
     * graphs if the preference is set.
     */
    private final EventListener panelListener = new EventListener() {
        public void handleEvent(Event event) {
            switch (event.type) {
                case 3:
                    AI.err("GAME OVER");
					// A game that has ended becomes eligible for the AI graph even if it was not a
					// review.
					AIGraph.this.enablable = true;
					if (gamePanel instanceof KGamePanel) {
						KGamePanel kpanel = (KGamePanel)gamePanel;
						if (kpanel.getShouldEnableAIByDefault()) {
							activate();
						}
					}
                    break;
            }
        }
    };

    /**
     * Setup to listen to game events so we can repaint the move indicator line
     * when the moves change.
     */
    private final EventListener gameListener = new EventListener() {
        public void handleEvent(Event event) {
            switch (event.type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                debouncedRepaint();
                break;
            default:
                AI.debug( "Event listener ignoring " + event.type );
                break;
            }
        }
    };

    /**
     * @param panel GamePanel we are part of
     */
	public AIGraph(GamePanel panel) {
		gamePanel = panel;

        addMouseListener(this);
        addMouseMotionListener(this);

        panel.addListener(panelListener);
        panel.getGame().addListener(gameListener);

        if (panel instanceof KGamePanel){
            // In review-type games, the AI graph is available, and is turned on by default
            // if the preference is set.  Activation itself waits until the game tree has moves.
            KGamePanel kpanel = (KGamePanel)panel;
            KCGame kcgame = kpanel.getKCGame();
            if (kcgame.gameType == KGameType.DEMONSTRATION ||
                kcgame.gameType == KGameType.REVIEW ||
                kcgame.gameType == KGameType.RENGO_REVIEW )
            {
                if(kpanel.getShouldEnableAIByDefault()) {
                    activation_pending = true;
                }
                review_mode = true;
				enablable = true;
                AI.debug("Activation pending");
            }
            else
            {
                AI.debug("Activation not pending");
            }
        }
        else if (panel instanceof SgfGamePanel)
        {
            // If the SGF is from KGS, turn on AIGraph by default when viewing.  We're implicitly assuming this is
            // a review.
            SgfGamePanel sgf_panel = (SgfGamePanel)gamePanel;
            if (sgf_panel.kgsUsername!=null)
            {
                activation_pending = true;
                review_mode = true;
                enablable = true;
                AI.debug("SGF mode: activation pending");
            }
        }

	}

    /**
     * This is a separate function because we want to call it right after
     * the goban widget is created (so we don't want to do it in the
     * constructor).
     */
    private void activate()
    {
        if (gamePanel instanceof KGamePanel) {
            KGamePanel kpanel = (KGamePanel)gamePanel;

            // Set the client... This is not associated with any particular game
            Client client = kpanel.getClient();
            AI.setClient(client.getUsername(), client.getHashedPassword());

            // Mark AI activated
            activated = true;
            // Same color as toggleIndiciatorColor; the colours are set only once activated, so an
            // inactive graph keeps its default look.
            setForeground(new Color(75, 160, 251));
            setBackground(new Color(0, 0, 0));
            setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createBevelBorder(BevelBorder.LOWERED ), BorderFactory.createEmptyBorder(2, 2, 2, 2)));
            setOpaque(true);

            // Turn on the loading animation
            enableLoadingAnimation();

            // Register my local SGF tree.  This sets up the AI code to watch for changes in the tree and associated
            // game types
            AI.debug("Activating AI Graph " + this + " SGF = " + kpanel.getCGame().getSgfTree());
            AI.register(this, kpanel.getCGame().id, kpanel.getCGame().getSgfTree());

            // If in review mode, we display the moves on the board too.  (They also
            // appear in the graphs.)
            if (review_mode)
            {
                // Register the goban widget as a separate display of the AI data, so it can
                // show the suggested moves on the board.
                AI.debug("Registering goban " + String.format("@%08x", kpanel.getGobanWidget().hashCode()) +
                        " : " + kpanel.getGobanWidget());
                kpanel.getGobanWidget().setAIMarkingsEnabled(true);
                AI.register(kpanel.getGobanWidget(), kpanel.getCGame().id, kpanel.getCGame().getSgfTree());
            }
            else
            {
                AI.debug("Not in review mode, not displaying move suggestions on board");
            }
        }
        else if (gamePanel instanceof SgfGamePanel)
        {
            // Same as the KGamePanel case, but we don't have a "Client" or "Game" object in play when
            // dealing with SGF files.
            SgfGamePanel sgf_panel = (SgfGamePanel)gamePanel;

            // For SGF files, we have to see if we have credentials to allow review.  We only have those for files we
            // opened from KGS.
            if (sgf_panel.kgsUsername!=null)
            {
                // Set the client... This is not associated with any particular game
                AI.setClient(sgf_panel.kgsUsername, sgf_panel.kgsHashedPassword);

                // Mark AI activated
                activated = true;
                setForeground(new Color(75, 160, 251));
                setBackground(new Color(0, 0, 0));
                setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createBevelBorder(BevelBorder.LOWERED ), BorderFactory.createEmptyBorder(2, 2, 2, 2)));
                setOpaque(true);

                // Turn on the loading animation
                enableLoadingAnimation();

                // Register my local SGF tree.  This sets up the AI code to watch for changes in the tree and associated
                // game types
                AI.debug("Activating AI Graph " + this + " SGF = " + sgf_panel.getSgfTree());
                // SGF files have no game object, so 0 is used as the game id.
                AI.register(this, 0, sgf_panel.getSgfTree());

                // If in review mode, we display the moves on the board too.  (They also
                // appear in the graphs.)
                if (review_mode)
                {
                    sgf_panel.getGobanWidget().setAIMarkingsEnabled(true);
                    AI.register(sgf_panel.getGobanWidget(), 0, sgf_panel.getSgfTree());
                }
                else
                {
                    AI.debug("Not in review mode, not displaying move suggestions on board");
                }
            }
        }
        else
        {
            AI.info("AIGraph is not part of a KGamePanel instance, ignoring activation");
        }

        // Redraw since we changed state
        repaint();
    }

    private void deactivate()
    {
        if (gamePanel instanceof KGamePanel) {
            KGamePanel kpanel = (KGamePanel)gamePanel;

            activated = false;
            disableLoadingAnimation();
            AI.debug("Deactivating AI Graph " + this + " SGF = " + kpanel.getCGame().getSgfTree());
            AI.unregister(this);

            // This test is always true inside the KGamePanel branch.
            if (gamePanel instanceof KGamePanel){
                // Disable move markings on the board
                kpanel.getGobanWidget().setAIMarkingsEnabled(false);
                AI.unregister(kpanel.getGobanWidget());
            }

            // Redraw since we changed state
            repaint();
        }
        else if (gamePanel instanceof SgfGamePanel)
        {
            SgfGamePanel sgf_panel = (SgfGamePanel)gamePanel;

            // For SGF files, we only activated if we had credentials from KGS.
            if (sgf_panel.kgsUsername!=null)
            {
                activated = false;
                disableLoadingAnimation();
                AI.unregister(this);

                if (gamePanel instanceof SgfGamePanel){
                    // Disable move markings on the board
                    sgf_panel.getGobanWidget().setAIMarkingsEnabled(false);
                    AI.unregister(sgf_panel.getGobanWidget());
                }

                // Redraw since we changed state
                repaint();
            }
        }
        else
        {
            AI.info("AIGraph is not part of an KGamePanel or SgfGamePanel instance, ignoring deactivation");
        }
    }

    public void setEnabled(boolean tf)
    {
        if (tf) {
            if (!activated) {
                activate();
                setVisible(true);
            }
        }
        else
        {
            if (activated) {
                deactivate();
                setVisible(false);
            }
        }
    }
    
    public boolean getEnabled()
    {
    	return activated;
    }
    
    public boolean getEnablable()
    {
    	return enablable;
    }

    /**
     * Unregisters this graph and its goban widget from the AI, and stops the loading animation.
     */
    public void destroy() {
        AI.info("Destroying AI Graph " + this);
        activated = false;
        disableLoadingAnimation();
        AI.unregister(this);
        if (gamePanel instanceof KGamePanel) {
            KGamePanel kpanel = (KGamePanel)gamePanel;
            AI.unregister(kpanel.getGobanWidget());
        }
        else if (gamePanel instanceof SgfGamePanel)
        {
            SgfGamePanel sgf_panel = (SgfGamePanel)gamePanel;
            if (sgf_panel.kgsUsername!=null)
            {
                AI.unregister(sgf_panel.getGobanWidget());
            }
        }
    }

    /**
     * Clears the delayed destruction action.  This is called when the AI graph might
     * be made visible again, i.e. if it is reattached to a container, so that switching
     * between tabs does not destroy it.
     */
    private void clearDelayedDestruction() {
        if (delayedDestruction != null) {
            delayedDestruction.stop();
            delayedDestruction = null;
        }
    }

    /**
     * Creates a delayed destruction timer if one is not already there.  The timer
     * fires only once.
     */
    private void setDelayedDestruction() {
        // Repeated removals within the delay do not stack timers; only the first one counts.
        if (delayedDestruction == null) {
            final int DELAY_MS = 1 * 1000;

            // We need to create the delayed destruction timer.
            delayedDestruction = new Timer(DELAY_MS, new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    // Cleared before destroy so a later removal can start a new timer.
                    delayedDestruction = null;
                    destroy();
                }
            });
            delayedDestruction.setRepeats(false);
            delayedDestruction.setDelay(DELAY_MS);
            delayedDestruction.start();
        }
    }

    /**
     * Cancel any pending destruction when we are added to a container again.
     */
    @Override
    public void addNotify() {
        super.addNotify();
        // Re-adding within a second, as when switching tabs, cancels the destruction so the
        // registration is kept.
        clearDelayedDestruction();
    }

    /**
     * When we're removed from our parent, wait 1 second and then destruct
     * ourselves, in case the user was just switching between tabs and we
     * get added again right away.
     */
    @Override
    public void removeNotify() {
        super.removeNotify();
        setDelayedDestruction();
    }

    /**
     * Called when the AI has updated the review state.
     *
     * @param state the updated review state; invalid states are ignored.
     */
    @Override
    public void AIReviewUpdated(AI.AIReviewState state) {
        // Ignore invalid reviews
        if (state.valid) {
            // The first valid state stops the noise animation; invalid updates leave the animation
            // and the previous state in place.
            disableLoadingAnimation();
            aiReviewState = state;
            repaint();
        }
    }

    /**
     * Send all mouse clicks to the processMouseEvent function.
     * @param ev the mouse event
     */
    public void mouseClicked(MouseEvent ev)
    {
        processMouseEvent(ev, false);
    }

    /**
     * Handles clicks on the win rate/score toggle and the free review button,
     * otherwise moves the active node to the move under the mouse.
     * @param ev GUI event
     * @param dragged whether the event comes from a drag
     */
    public void processMouseEvent(MouseEvent ev, boolean dragged)
    {
        final int PADDING = 3;

        // First, does this click map to the score/win rate toggle? If so,
        // we don't translate the message
        if (!dragged && aiReviewState != null) {

            // If we are not dragging, check if we clicked on the score/win rate toggle. This should only be processed
            // if not a drag, to avoid weirdness
            if (ev.getX() < Math.max(winRateScoreToggleAreaWidth, winRateTextWidth) &&
                    ev.getY() >= (getHeight() - (winRateScoreToggleAreaHeight + PADDING))) {
                // Switched modes
                AI.setShowWinRate(aiReviewState, !aiReviewState.show_win_rate);

                // Redraw for faster feedback
                repaint();

                // Update the goban widget so it can show/hide its graph
                gamePanel.getGobanWidget().updateAIDisplay();

                return;
            }
            else if (ev.getX() < freeReviewWidth && ev.getY() < freeReviewHeight)
            {
                // Open the AI about page
                AIAbout.openKGSAIAbout();
                return;
            }
            else
            {
                AI.debug( "X: " + ev.getX() + " Y: " + ev.getY() + " freereviewwidth: " + freeReviewWidth );
            }
        }

        // Clicking on the AI window scrolls the board
        int num_moves = computeNumberOfGameMoves();

        // Maps the click x position to a move in proportion, e.g. x=50 on a 100 px graph of 120
        // moves gives move 60.
        int move_number = Math.round(((float)ev.getX() / getWidth()) * num_moves);

        // Walk down the main line to the selected move
        Tree tree = gamePanel.getSgfTree();
        Node cur = tree.root;
        // Follows the first child only, from the root (move 0, where a click left of the first
        // move stays); past the last move it stops at the end of the main line.
        while (cur.getMoveNum() < move_number && cur.countChildren() > 0) {
            cur = cur.getChild(0);
            if (cur.getMoveNum() == move_number) {
                break;
            }
        }

        gamePanel.changeActiveNode(cur);
    }

    public void mouseExited(MouseEvent ev)
    {

    }

    public void mouseEntered(MouseEvent ev)
    {

    }

    public void mousePressed(MouseEvent ev)
    {

    }

    public void mouseReleased(MouseEvent ev)
    {

    }

    /**
     * Allow dragging the move indicator as though it were in a scrollbar.
     * @param ev GUI event
     */
    public void mouseDragged(MouseEvent ev) {
        processMouseEvent(ev, true);
    }

    public void mouseMoved(MouseEvent ev)
    {

    }

    private void enableLoadingAnimation() {
        // Only one animation timer at a time; activating again does not start a second one.
        if (animation != null){
            return;
        }

        final int ANIMATION_MS = 20;

        animation = new Timer(ANIMATION_MS, new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Repaint to advance the loading animation
                repaint();
            }
        });
        animation.setRepeats(true);
        animation.setDelay(ANIMATION_MS);
        animation.start();
    }

    private void disableLoadingAnimation() {
        if (animation != null) {
            animation.stop();
            animation = null;
        }
    }

    private void debouncedRepaint() {
        if (repaintDebounce == null) {
            final int DELAY_MS = 5;

            // We need to create the debounce timer.
            repaintDebounce = new Timer(DELAY_MS, new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    // Cleared first so that events arriving after this point schedule a fresh
                    // repaint; events arriving while it is pending are merged into it.
                    repaintDebounce = null;
                    repaint();
                }
            });
            repaintDebounce.setRepeats(false);
            repaintDebounce.setDelay(DELAY_MS); // No bursts shorter than 5 ms
            repaintDebounce.start();
        }
    }

    private void repaintGraph(Graphics2D g2d) {

        // Clear to the background color
        g2d.setColor( getBackground() );
        g2d.fillRect( 0, 0, getWidth(), getHeight() );
        g2d.setColor(getForeground());

        // AI not ready, show scrolling noise
        if (aiReviewState == null) {
            // Time axis for the noise: milliseconds wrapped at 1,000,000 and divided by 513, so
            // the pattern drifts about two noise units per second; the modulo keeps the float
            // small enough to stay precise.
            float t = (new Date().getTime() % 1000000) / 513.0f;
            // One sample per pixel column, capped at 200 so a wide graph does not cost more noise
            // evaluations; a 75 px component gets 75 samples.
            float points[] = new float[Math.min(200, getWidth())];
            for (int i = 0; i < points.length; ++ i) {
                // Sample spacing of 1/4 along x keeps neighbouring points correlated so the line
                // looks smooth rather than random.
                points[i] = noise.perlinNoise2D(i/4.0f, t);
            }

            // Noise values are treated as already within -1..1, so a y scale of 1 fills the
            // half-height.
            paintNormalizedPoints(g2d, points, 1.0f);
        }

        // AI review available
        else {
            // How much of the game tree has been analyzed? This is not the same as how much of
            // the game has been played

            // First, we clear ourselves and then draw in the colored bits so it
            // looks like the score graph vanishes in unprocessed sections
            boolean[] analysis_complete =
                    aiReviewState.getMoveAnalysisExistance();
            // Width of one move's column; with no moves this divides by zero, which is why the
            // loop below is guarded by the length check.
            float xscale = getWidth() * 1.0f / (analysis_complete.length);
            if (analysis_complete.length > 0) {
                for (int i=0; i<analysis_complete.length; ++i) {
                    if (analysis_complete[i]) {
                        g2d.setColor(getBackground());
                        // The third argument is an absolute right edge, not a width, so each rect
                        // runs to the right side of the component; later moves paint over earlier
                        // ones, which leaves the right colour in each column.
                        g2d.fillRect((int)Math.floor(i * xscale), 0,
                                (int)Math.floor((i+1) * xscale), getHeight());
                    }
                    else {
                        g2d.setColor(unprocessedFillColor);
                        g2d.fillRect((int)Math.floor(i * xscale), 0,
                                (int)Math.floor((i+1) * xscale), getHeight());
                    }
                }
            }

            // Only mark the processed moves for fast reviews
            if (!aiReviewState.metadata.type.equals("fast")) {
                // An empty array turns off the red processed-move dots in paintNormalizedPoints,
                // so they only appear for fast reviews.
                analysis_complete = new boolean[0];
            }

            // Load moves up to the current branch move.  These will be the moves played
            // up until and including the move the player started a variation on
            AI.AIReviewState.MoveAnalysis[] branch_analysis =
                aiReviewState.getAllMoveAnalysisToBranchPoint( aiReviewState,
                    gamePanel.getSgfTree().getActiveNode() );
            // Move number where the variation leaves the main line: e.g. active node at move 40
            // with 5 variation analyses gives 35, and the first variation point is drawn at x
            // index 36.
            int branch_point_move = gamePanel.getSgfTree().getActiveNode().getMoveNum() - branch_analysis.length;

            if (!aiReviewState.show_win_rate && aiReviewState.metadata.scores != null) {
                float[] scores = aiReviewState.metadata.getScoresArray();

                // Starts at 1 so a game whose scores all stay near 0 is not stretched to full
                // height, and the divide never hits zero.
                float max_score = 1.0f;
                float[] branch_scores = new float[branch_analysis.length];
                for (int i=0; i<branch_analysis.length; ++i) {
                    // Scores are negated, like the main line below, so positive (Black ahead)
                    // values plot above the midline, which is filled black.
                    branch_scores[i] = branch_analysis[i] == null ? 0.0f : -branch_analysis[i].score;
                }
                for (int i=0; i<scores.length; ++i) {
                    // This negates the array returned by getScoresArray in place, so that method
                    // must hand back an array that can be overwritten on every paint.
                    scores[i] = -scores[i];
                    // Largest absolute score sets the vertical scale, so the graph is symmetric
                    // about the midline.
                    max_score = Math.max(max_score, Math.abs(scores[i]));
                }
                paintNormalizedPoints(g2d, scores, max_score, branch_point_move, branch_scores, analysis_complete);
                repaintPositionLine(g2d, scores.length);
            }
            else {
                float[] win_rates = aiReviewState.metadata.getWinRatesArray();
                float[] branch_win_rates = new float[branch_analysis.length];
                for (int i=0; i<branch_analysis.length; ++i) {
                    branch_win_rates[i] = branch_analysis[i] == null ? 0.0f :
                            (float)((1.0 - branch_analysis[i].win_rate - 0.5) * 1.8);
                }

                // This is a heuristic. It doesn't have to be exact: a 0.5
                // win rate maps to 0.
                for (int i=0; i<win_rates.length; ++i) {
                    // Flips and centres the win rate and stretches it by 1.8: a win rate of 1.0
                    // maps to -0.9, 0.5 to 0 and 0.0 to 0.9, keeping the curve just inside the
                    // half-height.
                    win_rates[i] = (float)((1.0 - win_rates[i] - 0.5) * 1.8);
                }
                paintNormalizedPoints(g2d, win_rates, 1.0f, branch_point_move, branch_win_rates, analysis_complete);
                repaintPositionLine(g2d, win_rates.length);
            }
        }
    }

    private void paintNormalizedPoints(Graphics2D g2d, float[] points, float yscale) {
        paintNormalizedPoints(g2d, points, yscale, -1, new float[0], new boolean[0]);
    }

    private void paintNormalizedPoints(Graphics2D g2d, float[] points, float yscale,
                                       int branch_start, float[] branch_points, boolean[] analysis_complete)
    {
        // An empty series draws nothing; this also avoids dividing the width by zero below.
        if (points.length <= 0) {
            return;
        }
        // Point i sits at i * x_scale, so the last point falls one column short of the right edge
        // and the path is closed back to the midline at the full width.
        float x_scale = (float)getWidth() / points.length;
        float y_scale = (getHeight() / 2.0f) / yscale;
        float mid_y = getHeight() / 2.0f;

        // Draw the path relative to the midline
        GeneralPath path = new GeneralPath(GeneralPath.WIND_NON_ZERO, points.length);
        BasicStroke stroker = new BasicStroke(0.5f);

        // Starting and ending on the midline closes the shape, so the fill covers the area between
        // the curve and the midline.
        path.moveTo(0.0f, mid_y);
        for (int i=0; i<points.length - 1; ++i) {
            float x1 = i * x_scale;
            float x2 = (i+1) * x_scale;
            float y1 = points[i] * y_scale + mid_y;
            float y2 = points[i+1] * y_scale + mid_y;
            if (i == 0) {
                path.lineTo(x1, y1);
            }
            path.lineTo(x2, y2);
        }
        path.lineTo(x_scale * points.length, mid_y);

        // Clip to the top half so we can paint that black
        Rectangle2D clip = new Rectangle2D.Float();
        // The upper half takes the black fill because negative values (above the midline) are the
        // black side, given the negation in repaintGraph.
        clip.setRect(0.0, 0.0, getWidth(), mid_y);
        g2d.setClip(clip);
        g2d.setColor(blackFillColor);
        g2d.fill(path);

        // Clip to the bottom half so we can paint that white
        clip.setRect(0.0, mid_y + 1.0f, getWidth(), getHeight());
        g2d.setClip(clip);
        g2d.setColor(whiteFillColor);
        g2d.fill(path);

        // Unclip
        clip.setRect(0.0, 0.0, getWidth(), getHeight());
        g2d.setClip(clip);

        // Draw outline
        g2d.setColor(getForeground());
        g2d.draw(stroker.createStrokedShape(path));

        // If we have analysis info, show where moves were processed
        if (analysis_complete.length > 0) {
            g2d.setColor(redBallColor);
            for (int i=0; i<analysis_complete.length; ++i) {
                if (analysis_complete[i]) {
                    int size = 5;
                    float x = i * x_scale - size/2;
                    // Reads points[i] with an index from analysis_complete, so both arrays must be
                    // the same length or this throws.
                    float y = points[i] * y_scale + mid_y - size/2;
                    g2d.fillOval((int)x, (int)y, size, size);
                }
            }
        }

        // Draw the branch line, i.e. the values of the current variation, on top
        // of the main line
        if (branch_start >= 0 && branch_points.length > 0) {
            GeneralPath branch_path = new GeneralPath(GeneralPath.WIND_NON_ZERO, branch_points.length);
            BasicStroke branch_stroker = new BasicStroke(0.5f);

            // Add all the variation points with the first move right after the branch_start location (that's
            // the hypothetical move the user put on the board first)
            float cur_x = 0.0f;
            float cur_y = 0.0f;
            for (int branch_i = 0; branch_i<branch_points.length; ++branch_i) {
                // The +1 puts the first variation value on the move right after the branch point,
                // the first move the user added.
                int i = branch_start + branch_i + 1;
                float x1 = i * x_scale;
                // The last point has no successor, so its segment collapses to a single point and
                // only the earlier points are joined.
                float x2 = branch_i < branch_points.length-1 ? (i+1) * x_scale : x1;
                float y1 = branch_points[branch_i] * y_scale + mid_y;
                float y2 = branch_i < branch_points.length-1 ? branch_points[branch_i + 1] * y_scale + mid_y : 0.0f;
                if (branch_i == 0) {
                    // cur_x and cur_y end at the last variation point, where the marker circle is
                    // drawn; with a single point it is that point.
                    cur_x = x1;
                    cur_y = y1;
                    branch_path.moveTo(x1, y1);
                    branch_path.lineTo(x1, y1);
                }
                if (branch_i < branch_points.length-1) {
                    cur_x = x2;
                    cur_y = y2;
                }
                if (branch_i < branch_points.length-1) {
                    branch_path.lineTo(x2, y2);
                }
            }

            // Unclip so this will draw over the old path
            Rectangle2D branch_clip = new Rectangle2D.Float();
            branch_clip.setRect(0.0, 0.0, getWidth(), getHeight());
            g2d.setClip(branch_clip);

            // Stroke and draw the formatted branch path
            g2d.setColor(variationLineColor);
            g2d.draw(branch_stroker.createStrokedShape(branch_path));

            // Make a little circle at the player's current variation location
            // so we know that's the most important spot
            g2d.setColor(variationLineColor);
            g2d.fillOval((int)cur_x - 2, (int)cur_y - 2, 5, 5);
        }
    }

    private int computeNumberOfGameMoves() {
        Tree tree = gamePanel.getSgfTree();

        // Find the last move. We are assuming there are no other variations, but
        // if there are, we'll pick the one that is first in the list
        Node cur = tree.root;
        while (cur.countChildren() > 0) {
            cur = cur.getChild(0);
        }
        return cur.getMoveNum();
    }

    private void repaintPositionLine(Graphics2D g2d, float num_moves) {
        float x_scale = getWidth() / num_moves;
        int cur_move_number = gamePanel.getSgfTree().getActiveNode().getMoveNum();

        // Vertical line at the current move
        GeneralPath path = new GeneralPath(GeneralPath.WIND_NON_ZERO, 2);
        BasicStroke stroker = new BasicStroke(0.5f);

        // Rounded to a whole pixel so the thin line does not blur across two columns; num_moves
        // comes from the graph's series length, not the tree.
        float x = Math.round(x_scale * cur_move_number);
        path.moveTo(x, 0.0f);
        path.lineTo(x, getHeight());

        // Unclip
        Rectangle2D clip = new Rectangle2D.Float();
        clip.setRect(0.0, 0.0, getWidth(), getHeight());
        g2d.setClip(clip);
        g2d.setColor(moveLineColor);
        g2d.draw(stroker.createStrokedShape(path));
    }

    /**
     * Repaint the score text. It is drawn on the bottom and could come and go.
     *
     * (Also caches the win rate's width for use by the click handler)
     *
     * @param g2d graphics context
     */
    public void repaintWinRateScoreText(Graphics2D g2d) {
        if (aiReviewState != null) {
            AI.AIReviewState.MoveAnalysis analysis = aiReviewState.getMoveAnalysis(aiReviewState,
                gamePanel.getSgfTree().getActiveNode());

            if (analysis != null) {
                String text = "";
                // A score of exactly 0 falls back to the win rate text, since it cannot be
                // labelled as either player ahead.
                if (!aiReviewState.show_win_rate && analysis.score != 0.0f) {
                    if (analysis.score > 0.0f) {
                        text = String.format("B+%.1f", analysis.score);
                    }
                    else {
                        text = String.format("W+%.1f", -analysis.score);
                    }
                }
                else {
                    if (analysis.win_rate >= 0.5) {
                        text = String.format("B %.1f%%", analysis.win_rate*100.0);
                    }
                    else {
                        text = String.format("W %.1f%%", (1.0-analysis.win_rate)*100.0);
                    }
                }

                // Compute the text box given how much text there is and the font
                GlyphVector gv = font.createGlyphVector(baseFRC, text);
                Rectangle2D  textArea = gv.getOutline().getBounds2D();

                int PADDING = 4;
                int bottom = getHeight() - PADDING;
                // The box is at least as tall as the toggle so the toggle always fits inside it.
                int top = (int)(bottom - Math.max(textArea.getHeight(), winRateScoreToggleAreaHeight));
                int text_height = Math.max((int)textArea.getHeight(), font_size);
                // The box is at least 74 px wide so its size changes little as the text changes;
                // the toggle sits on the left, before the text.
                int width = Math.max((int)(textArea.getWidth() + PADDING*2 + winRateScoreToggleAreaWidth),
                                     74);
                // Cached for processMouseEvent, which treats clicks left of this width in the
                // bottom strip as toggle clicks.
                winRateTextWidth = width;

                // Clip to the text box
                Rectangle2D clip = new Rectangle2D.Float();
                clip.setRect(1.0, top, width, getHeight()-top);
                g2d.setClip(clip);
                
                // Fill
                g2d.setColor(predictionFillColor);
                g2d.fillRect(1, top, width, getHeight() - top);

                // Draw the text
                g2d.setColor(predictionTextColor);
                g2d.drawGlyphVector(gv, winRateScoreToggleAreaWidth + PADDING,
                    bottom - (bottom-top-text_height)/2);
            }

            // Draw the toggle
            repaintWinRateScoreToggle(g2d);
        }
    }

    /**
     * Repaint the free review button.
     */
    public void repaintFreeReview(Graphics2D g2d) {
        if (aiReviewState != null) {
            String text = "Free review";
            GlyphVector gv = font.createGlyphVector(baseFRC, text);
            Rectangle2D  textArea = gv.getOutline().getBounds2D();

            int width = (int)textArea.getWidth() + 8;
            // Written on paint, so the click handler uses the width from this graph's last paint.
            freeReviewWidth = width;

            // Unclip, as the win rate text box left its clip
            g2d.setClip(0, 0, getWidth(), getHeight());

            // Fill
            g2d.setColor(fullReviewButtonBackground);
            g2d.fillRoundRect(0, 0, width + 4, 16, 16, 16);
            g2d.setColor(fullReviewButtonForeground);
            g2d.drawGlyphVector(gv, 4, 12);
        }
    }

    /**
     * Paint the rounded rectangle that houses the toggle switch and draw the switch. This lies
     * at the bottom left of the graph area, inside the win rate text box when that is displayed.
     */
    public void repaintWinRateScoreToggle(Graphics2D g2d) {
        if (aiReviewState != null) {
            g2d.setColor(toggleOutlineColor);
            g2d.drawRoundRect(2, getHeight() - winRateScoreToggleAreaHeight - 3,
                winRateScoreToggleAreaWidth, winRateScoreToggleAreaHeight-1,
                winRateScoreToggleAreaHeight-1, winRateScoreToggleAreaHeight-1);

            // Draw the switch on the left hand or right hand side
            if (aiReviewState.show_win_rate) {
                g2d.setColor(toggleIndiciatorColor);
                g2d.fillOval(4, getHeight() - winRateScoreToggleAreaHeight - 2,
                    winRateScoreToggleAreaHeight - 3, winRateScoreToggleAreaHeight - 3);
            }
            else {
                g2d.setColor(toggleIndiciatorColor);
                g2d.fillOval(winRateScoreToggleAreaHeight, getHeight() - winRateScoreToggleAreaHeight - 2,
                    winRateScoreToggleAreaHeight - 3, winRateScoreToggleAreaHeight - 3);
            }
        }
    }

    /**
     * Paints the graph (or the loading animation if no review data has arrived yet),
     * the win rate/score text with its toggle, and the free review button for fast reviews.
     *
     * @param g GUI drawing device
     */
	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);

        Graphics2D g2d = (Graphics2D)g;

        // Draw the border
        g2d.setColor( getBackground() );
        g2d.setColor(getForeground());
        paintBorder(g2d);

        // Lock the review state while painting, if we have one
        boolean locked = false;
        try {
            if (aiReviewState != null) {
                aiReviewState.lock();
                locked = true;
            }

            // Repaint the main graph, printing the animation if we are waiting
            repaintGraph(g2d);

            // Paint the win rate/score text
            repaintWinRateScoreText(g2d);

            // If graphing a fast AI review, draw the free review button at the top.
            if (aiReviewState != null && aiReviewState.metadata != null && aiReviewState.metadata.type.equals("fast")) {
                repaintFreeReview( g2d );
            }
         } finally {
            if (locked) {
                aiReviewState.unlock();
            }
        }
	}

	@Override
	public Dimension getMinimumSize() {
        // Layout calls this often; the debounce below makes sure only one activation check is
        // waiting at a time.
        if (activation_pending) {
            activateWhenTreeIsValid();
        }

		if (!activated) {
			// An inactive graph asks for no space, so it takes none in the layout.
			return new Dimension(0, 0);
		}
		int width = 75;
		int height = 75;

		Insets insets = getInsets();
		return new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom);
	}

    private void activateWhenTreeIsValid() {
        if (activateWhenTreeIsValidDebounce == null) {
            final int DELAY_MS = 5;

            // We need to create the debounce timer.
            activateWhenTreeIsValidDebounce = new Timer(DELAY_MS, new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    activateWhenTreeIsValidDebounce = null;

                    // We might be ready now, so activate if we are ready, otherwise
                    // reactivate the debounce
                    if (computeNumberOfGameMoves() > 0) {
                        activation_pending = false;
                        activate();
                    }
                    else {
                        activateWhenTreeIsValid();
                    }
                }
            });
            activateWhenTreeIsValidDebounce.setRepeats(false);
            activateWhenTreeIsValidDebounce.setDelay(DELAY_MS); // No bursts shorter than 5 ms
            activateWhenTreeIsValidDebounce.start();
        }
    }

	@Override
	public Dimension getPreferredSize() {
		if (!activated) {
			return new Dimension(0, 0);
		}

		return getMinimumSize();
	}
}
