/*
 * Runs a scripted first-person walk for the local player once the server sends a start payload.
 * The constructor saves the input, camera type, HUD and auto-jump settings, then replaces them,
 * and finish puts them back. A single static active instance holds all the state. register feeds
 * it from three sources: network payloads, the end-of-client-tick hook and disconnects. Each tick
 * moves the phase forward from PLAN to LEAD to WALK, then through CLEAR_END or TURN to HOLD. While
 * walking it spawns manifestation actors at cued shots and counts how long each stays readable on
 * screen, and the take ends with a turn toward a final reveal actor. The step from LEAD to WALK
 * happens only when the server answers with a WALK payload.
 */
package com.quararen.removed.client.filming;

import com.quararen.removed.QuaraRenRemoved;
import com.quararen.removed.client.manifestation.CameraFrustum;
import com.quararen.removed.client.manifestation.ClientManifestationManager;
import com.quararen.removed.client.manifestation.HerobrineManifestation;
import com.quararen.removed.filming.FilmMotion;
import com.quararen.removed.filming.FilmPayload;
import com.quararen.removed.filming.FilmReaction;
import com.quararen.removed.filming.FilmReadability;
import com.quararen.removed.filming.FilmRoute;

import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.ClientInput;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public final class ClientFilm {
  private enum Phase { PLAN, LEAD, WALK, CLEAR_END, TURN, HOLD }
  /**
   * The single running take; it is null when idle and is cleared by finish before any restart.
   */
  private static ClientFilm active;

  private final FilmPayload request;
  private final LocalPlayer player;
  private final ClientInput oldInput;
  private final ClientFilm.FilmInput input = new ClientFilm.FilmInput();
  private final CameraType oldCamera;
  private final boolean oldHideGui;
  private final boolean oldAutoJump;
  /**
   * Kept only to compare identity with the client's current level, so a world change cancels the
   * take.
   */
  private final Object level;
  private Vec3 lastPosition;
  private FilmPlanner.Plan plan;
  private Phase phase = Phase.PLAN;
  private HerobrineManifestation body;
  private FilmActor actor;
  private int phaseTick;
  /**
   * Starts at 1 because walk steers toward points after the route's first one.
   */
  private int waypoint = 1;
  private int nextShot;
  private int shotAge;
  private int bodyAge;
  private int visibleTicks;
  private int unseenTicks;
  private int confirmedShots;
  private int stalled;
  /**
   * Route distance covered so far; it never decreases and is compared against each shot's cue.
   */
  private double progress;
  private float cameraYaw;
  private float cameraPitch;
  private float turnFrom;
  private float turnPitch;
  private float previousViewYaw;
  private float previousViewPitch;
  private float viewYaw;
  private float viewPitch;
  private final FilmMotion.Turn yawTurn;
  private double walkingSpeed;
  private int readableRun;
  private int bestReadableRun;
  private int reactionAge;
  private boolean reacted;
  private Vec3 reactionFocus;
  private int reactionSide;
  private float reactionFrom;
  private boolean finished;
  private boolean finalConfirmed;
  private boolean walkRequested;
  private boolean watcherLeaving;
  private int watcherEyeTicks;
  private FilmPlanner.Shot shot;

  private ClientFilm(Minecraft mc, FilmPayload request) {
    this.request = request;
    this.player = mc.player;
    this.level = mc.level;
    this.oldInput = player.input;
    this.oldCamera = mc.options.getCameraType();
    this.oldHideGui = mc.gui.hud.isHidden();
    this.oldAutoJump = mc.options.autoJump().get();
    this.cameraYaw = player.getYRot();
    this.cameraPitch = player.getXRot();
    this.previousViewYaw = viewYaw = cameraYaw;
    this.previousViewPitch = viewPitch = cameraPitch;
    this.yawTurn = new FilmMotion.Turn(cameraYaw);
    this.lastPosition = player.position();
    player.input = input;
    mc.options.setCameraType(CameraType.FIRST_PERSON);
    mc.options.autoJump().set(false);
    if (!oldHideGui) mc.gui.hud.toggle();
    player.setSprinting(false);
  }

  public static boolean isActive() { return active != null; }
  public static boolean controls(LocalPlayer player) { return active != null && active.player == player; }
  /**
   * Reads the active instance directly, so it is only meaningful while a take is running.
   */
  public static float renderYaw(float partialTick) {
    return FilmMotion.interpolate(active.previousViewYaw, active.viewYaw, partialTick);
  }
  /**
   * Linear blend between the last two tick pitches; for example previous 0, current 10 and partial
   * tick 0.5 give 5.
   */
  public static float renderPitch(float partialTick) {
    return active.previousViewPitch + (active.viewPitch - active.previousViewPitch)
            * Math.clamp(partialTick, 0.0F, 1.0F);
  }

  public static void register() {
    // Payload actions: 0 starts a take, 1 begins the walk, 2 stops the take.
    ClientPlayNetworking.registerGlobalReceiver(FilmPayload.TYPE, (payload, context) -> context.client().execute(() -> {
      if (payload.action() == FilmPayload.STOP) {
        // The session check drops a STOP or WALK payload from an older take that has already been
        // replaced.
        if (active != null && active.request.session() == payload.session()) active.finish(context.client(), false, "server stopped take");
      } else if (payload.action() == FilmPayload.WALK) {
        // WALK is honoured only during LEAD, so a repeated or late payload cannot restart a walk
        // that is already running.
        if (active != null && active.request.session() == payload.session() && active.phase == Phase.LEAD) {
          active.phase = Phase.WALK;
          active.phaseTick = 0;
        }
      } else if (payload.action() == FilmPayload.START) {
        // The old take is replaced without notifying the server, because finish is called with
        // notify false.
        if (active != null) active.finish(context.client(), false, "replaced");
        if (context.client().player == null || context.client().level == null) return;
        active = new ClientFilm(context.client(), payload);
        active.debug("Waiting for the generated filming set before lead-in.");
      }
    }));
    ClientTickEvents.END_CLIENT_TICK.register(mc -> { if (active != null) active.tick(mc); });
    ClientPlayConnectionEvents.DISCONNECT.register((handler, mc) -> { if (active != null) active.finish(mc, false, "disconnected"); });
  }

  private void tick(Minecraft mc) {
    // Cancels on any unsafe or foreign state. A move of more than 3 blocks since the last tick
    // counts as a teleport. An open screen is tolerated only while planning.
    if (mc.player != player || mc.level != level || !player.isAlive() || player.isSpectator()
            || player.isPassenger() || player.getAbilities().flying || player.isInWater()
            || player.isInLava() || player.hurtTime > 0 || player.fallDistance > 2.0
            || phase != Phase.PLAN && mc.gui.screen() != null
            || player.position().distanceTo(lastPosition) > 3.0) {
      finish(mc, true, "Cancelled: screen, damage, flight, water, fall, teleport or changed world");
      return;
    }
    // While paused or while a screen is open, the tick stops here: phaseTick does not advance and
    // the input stays as it was.
    if (mc.isPaused() || mc.gui.screen() != null) return;
    // Copying the previous view before any pose call lets renderYaw and renderPitch blend between
    // this tick and the last one.
    previousViewYaw = viewYaw;
    previousViewPitch = viewPitch;
    double moved = player.position().distanceTo(lastPosition);
    lastPosition = player.position();
    // The input is rebuilt from scratch each tick, so a jump or move set earlier never carries
    // over.
    input.clear();
    phaseTick++;

    if (phase == Phase.PLAN) {
      // Planning is retried every 10 ticks and the reason is logged every 100. The take gives up
      // at 600 ticks, which is 30 seconds at 20 ticks per second.
      if (phaseTick % 10 != 0) return;
      FilmPlanner.Result result = FilmPlanner.stage(mc, request.distance(), request.origin(), request.heights());
      if (result.plan() != null) {
        plan = result.plan();
        phase = Phase.LEAD;
        phaseTick = 0;
        debug("Route and all shots ready: " + Math.round(plan.route().length()) + " blocks. Three-second lead-in.");
      } else {
        if (phaseTick % 100 == 0) debug(result.reason());
        if (phaseTick >= 600) finish(mc, true, "Stage chunks did not arrive; increase view distance and retry");
      }
      return;
    }
    if (phase == Phase.LEAD) {
      // After a 60-tick lead-in the WALK request is sent once; the phase only changes when the
      // server echoes it back.
      if (phaseTick >= 60 && !walkRequested) {
        walkRequested = true;
        ClientPlayNetworking.send(new FilmPayload(request.session(), FilmPayload.WALK,
                false, request.slot(), request.distance()));
      }
      return;
    }

    if (body != null) {
      // If the manager no longer knows the body, the actor is dropped but this tick's walk or
      // finale still runs.
      if (ClientManifestationManager.get().get(body.id()) == null) {
        debug("Actor lost; continuing to the final reveal.");
        removeActor();
        if (phase == Phase.WALK) walk(mc, moved); else finale(mc);
        return;
      }
      bodyAge++;
      if (visible(mc, body.position())) {
        visibleTicks++;
        unseenTicks = 0;
      } else {
        unseenTicks++;
      }
      // readableRun counts consecutive readable ticks and resets on any miss, while
      // bestReadableRun keeps the longest run for this actor.
      readableRun = readable(mc, body.position()) ? readableRun + 1 : 0;
      bestReadableRun = Math.max(bestReadableRun, readableRun);
      // Ends a crossing once the actor has been seen and both its current and interpolated
      // positions are behind cover. The shot counts only if its best run met the readability
      // target.
      if (phase == Phase.WALK && visibleTicks > 0 && FilmPlanner.covered(mc, body.position())
              && FilmPlanner.covered(mc, new Vec3(body.lerpX(0), body.lerpY(0), body.lerpZ(0)))) {
        if (bestReadableRun >= FilmReadability.REQUIRED_TICKS) confirmedShots++;
        debug("Actor vanished behind cover.");
        removeActor();
      } else if (phase == Phase.WALK && shot != null && shotAge > (shot.walk().isEmpty() ? 300 : 130)
              && unseenTicks >= 10) {
        if (bestReadableRun >= FilmReadability.REQUIRED_TICKS) confirmedShots++;
        debug("Actor left frame; best readable run " + bestReadableRun + " ticks. Continuing take.");
        removeActor();
      }
    }
    if (phase == Phase.WALK) walk(mc, moved); else finale(mc);
  }

  private void walk(Minecraft mc, double moved) {
    FilmRoute route = plan.route();
    List<Vec3> points = route.points();
    // Skips every waypoint already within 0.28 blocks horizontally and 1.1 vertically, so several
    // close points can be passed in one tick.
    while (waypoint < points.size() && horizontal(player.position(), points.get(waypoint)) < 0.28
            && Math.abs(player.getY() - points.get(waypoint).y) < 1.1) {
      waypoint++;
    }
    // At the route's end, a remaining actor first forces CLEAR_END to look away from it; otherwise
    // the take goes straight to TURN.
    if (waypoint >= points.size()) {
      phase = body == null ? Phase.TURN : Phase.CLEAR_END;
      phaseTick = 0;
      turnFrom = cameraYaw;
      turnPitch = cameraPitch;
      return;
    }
    Vec3 target = points.get(waypoint);
    // Progress is the route distance at the target minus the straight-line gap to it. For example,
    // 20 minus a gap of 1.5 gives 18.5, and it can only grow.
    progress = Math.max(progress, route.distanceAt(waypoint) - player.position().distanceTo(target));
    // A new shot is cued only when no shot, actor or reaction is active and progress has reached
    // the next cue.
    if (shot == null && body == null && reactionAge == 0
            && nextShot < plan.shots().size() && progress >= plan.shots().get(nextShot).cue()) {
      shot = plan.shots().get(nextShot++);
      shotAge = 0;
      reacted = false;
      reactionAge = 0;
      watcherLeaving = false;
      watcherEyeTicks = 0;
      debug("Cue " + nextShot + (shot.walk().isEmpty()
              ? ": stationary watcher behind tree cover." : ": crossing enters from tree cover."));
    }
    if (shot != null) {
      shotAge++;
      // The actor may appear only while its start point is not visible, and only during the first
      // 48 ticks of the shot; once body is set, this no longer spawns.
      if (body == null && shotAge <= 48 && !visible(mc, shot.start())) {
        if (!FilmPlanner.safe(mc.level, shot.start())) {
          finish(mc, true, "Actor ground changed");
          return;
        }
        spawn(shot.start(), shot.walk(), shot.focus(), shot.walk().isEmpty());
      }
      // If no hidden moment came in time, the shot is dropped, and nextShot has already moved past
      // it.
      if (shotAge == 49 && body == null) {
        debug("Skipped exposed entrance");
        shot = null;
      }
      if (actor != null) actor.rolling = shotAge >= 2;
      // Counts ticks, not necessarily in a row, in which a stationary watcher is on screen with
      // clear eyes; at 42 it is sent to the shot's exit.
      if (actor != null && shot.walk().isEmpty() && visible(mc, body.position())
              && FilmPlanner.eyesClear(mc, body.position())) watcherEyeTicks++;
      if (actor != null && shot.walk().isEmpty() && !watcherLeaving && watcherEyeTicks >= 42) {
        watcherLeaving = true;
        actor.depart(body.position(), shot.exit());
        debug("Watcher breaks eye contact and retreats into tree cover.");
      }
    }

    // Heading is the route direction 3 blocks ahead of current progress, turned into a yaw from
    // the origin.
    float heading = yaw(Vec3.ZERO, route.direction(progress + 3.0));
    // The double-take fires once per shot after 2 visible ticks; a stationary watcher also needs
    // clear eyes.
    if (body != null && shot != null && shot.reacts() && !reacted && visibleTicks >= 2
            && (!shot.walk().isEmpty() || FilmPlanner.eyesClear(mc, body.position()))) {
      reacted = true;
      reactionAge = 1;
      actor.noticePlayer();
      reactionFocus = body.position().add(0, 1.62, 0);
      reactionSide = shot.side();
      reactionFrom = cameraYaw;
      debug("Peripheral movement triggers a startled double-take.");
    }
    // The reaction takes over the yaw, and yawTurn is reset to it so heading smoothing resumes
    // without a jump. Pitch closes 40% of its gap to the focus each tick.
    if (reactionAge > 0) {
      cameraYaw = FilmReaction.yaw(reactionFrom, yaw(player.position(), reactionFocus),
              heading, reactionSide, reactionAge);
      cameraPitch += (pitch(reactionFocus) - cameraPitch) * 0.40F;
      yawTurn.reset(cameraYaw);
      // reactionAge runs from 1 up to DURATION minus 1, then returns to 0, which lets the next
      // shot be cued.
      if (++reactionAge >= FilmReaction.DURATION) reactionAge = 0;
    } else {
      cameraYaw = yawTurn.step(heading);
      // Pitch eases 18% of the way to 5 degrees per tick; from 0 it goes to 0.9, then to about
      // 1.64.
      cameraPitch += (5.0F - cameraPitch) * 0.18F;
    }
    pose(cameraYaw, cameraPitch);

    Vec3 delta = target.subtract(player.position());
    // The target is checked every tick, so terrain that changes under the route ends the take.
    if (!FilmPlanner.safe(mc.level, target)) { finish(mc, true, "Walking path changed"); return; }
    // Jumps only when on the ground, the target is more than 0.45 blocks higher and it lies within
    // 1.3 blocks horizontally.
    if (player.onGround() && delta.y > 0.45 && horizontal(player.position(), target) < 1.3)
      input.jump = true;

    // Movement and jumping stop during the first FREEZE_TICKS of a reaction; later reaction ticks
    // walk at 0.40 instead of 0.95.
    boolean frozen = reactionAge > 0 && reactionAge < FilmReaction.FREEZE_TICKS;
    double desiredSpeed = frozen ? 0.0 : reactionAge > 0 ? 0.40 : 0.95;
    if (frozen) input.jump = false;
    // Speed rises at most 0.06 per tick, so 0 to 0.95 takes 16 ticks. A freeze drops it 0.24 per
    // tick: 0.95, 0.71, 0.47, 0.23, then 0.
    walkingSpeed += Math.clamp(desiredSpeed - walkingSpeed, frozen ? -0.24 : -0.06, 0.06);
    // Rotates the horizontal world direction into the camera's frame: y becomes the forward part
    // and x the sideways part. At yaw 0 a target straight along +z gives (0, speed).
    double radians = Math.toRadians(cameraYaw);
    Vec3 direction = new Vec3(delta.x, 0.0, delta.z).normalize();
    input.vector = new Vec2((float) ((direction.x * Math.cos(radians) + direction.z * Math.sin(radians)) * walkingSpeed),
            (float) ((-direction.x * Math.sin(radians) + direction.z * Math.cos(radians)) * walkingSpeed));
    // Counts ticks with less than 0.012 blocks of movement while meant to be walking; 36 such
    // ticks end the take.
    stalled = !frozen && walkingSpeed > 0.1 && moved < 0.012 ? stalled + 1 : 0;
    if (stalled > 35) finish(mc, true, "Player blocked; stopped safely instead of pushing through terrain");
  }

  private void finale(Minecraft mc) {
    Vec3 reveal = plan.reveal();
    if (phase == Phase.CLEAR_END) {
      // Once the actor is gone, the turn starts from the view that was actually shown.
      if (body == null) { phase = Phase.TURN; phaseTick = 0; turnFrom = viewYaw; turnPitch = viewPitch; return; }
      // Swings the view to face 150 degrees away from the actor over 65 ticks while pitch eases to
      // 4. The actor is removed after 10 unseen ticks.
      float away = yaw(player.position(), body.position()) + 150.0F;
      pose(FilmMotion.angle(turnFrom, away, phaseTick / 65.0),
              (float) (turnPitch + (4.0F - turnPitch) * FilmMotion.ease(phaseTick / 65.0)));
      if (unseenTicks >= 10) { removeActor(); phase = Phase.TURN; phaseTick = 0; turnFrom = viewYaw; turnPitch = viewPitch; }
      return;
    }
    float forward = yaw(reveal, player.position());
    forward = FilmMotion.angle(turnFrom, forward, 1.0);
    if (phase == Phase.TURN) {
      // During the first 40 ticks the view turns toward forward, a yaw pointing from the reveal
      // point to the player. From tick 20 the reveal actor is placed once the reveal point is out
      // of view, after checking its ground and both sightlines.
      if (phaseTick < 40) {
        pose(FilmMotion.angle(turnFrom, forward, phaseTick / 40.0),
                (float) (turnPitch + (4.0F - turnPitch) * FilmMotion.ease(phaseTick / 40.0)));
        if (phaseTick >= 20 && body == null && !visible(mc, reveal)) {
          if (!FilmPlanner.safe(mc.level, reveal) || !FilmPlanner.clear(mc.level,
                  player.getEyePosition(), reveal.add(0, 1.5, 0)) || !FilmPlanner.clear(mc.level,
                  player.getEyePosition(), reveal.add(0, 0.8, 0))) { finish(mc, true, "Final sightline changed"); return; }
          spawn(reveal, List.of(), player.getEyePosition(), true);
          actor.rolling = true;
        }
        return;
      }
      // By tick 40 the reveal actor must exist, or the take ends.
      if (body == null) { finish(mc, true, "Could not stage final actor offscreen"); return; }
      // From tick 40 to 130, t goes from 0 to 1 (tick 85 gives 0.5). Yaw swings 179.99 degrees
      // back toward the reveal, and pitch eases from 4 toward the actor's head height.
      double t = (phaseTick - 40) / 90.0;
      pose(FilmMotion.angle(forward, forward + 179.99F, t),
              (float) (4.0 + (pitch(reveal.add(0, 1.55, 0)) - 4.0F) * FilmMotion.ease(t)));
      if (phaseTick >= 130) { phase = Phase.HOLD; phaseTick = 0; }
    } else {
      // HOLD keeps the view locked on the reveal. Because spawn reset bestReadableRun, the
      // confirmation measures only the reveal actor.
      pose(yaw(player.position(), reveal), pitch(reveal.add(0, 1.55, 0)));
      if (bestReadableRun >= FilmReadability.REQUIRED_TICKS && !finalConfirmed) {
        finalConfirmed = true;
        debug("Final stare confirmed; " + confirmedShots
                + " earlier shots met the readability target. Stop recording, then Escape or the Stop key.");
      }
    }
  }

  private void spawn(Vec3 point, List<Vec3> walk, Vec3 focus, boolean stare) {
    // A staring actor faces the player, a stationary one faces its focus, and a walking one faces
    // its first walk point.
    float heading = yaw(point, stare ? player.position() : walk.isEmpty() ? focus : walk.getFirst());
    body = ClientManifestationManager.get().create(point.x, point.y, point.z, heading);
    body.teleport(point.x, point.y, point.z);
    body.setBodyYaw(heading);
    body.setHeadYaw(heading);
    body.setRecipeId("film_actor");
    body.setSightingId(request.slot());
    actor = new FilmActor(point, walk, focus, stare);
    // filmPace applies only to walk-phase actors; the reveal actor spawned in TURN keeps its
    // default.
    if (phase == Phase.WALK) actor.filmPace();
    body.setBehaviour(actor);
    // Resets all per-actor counters so visibility and readability never mix between actors.
    bestReadableRun = readableRun = unseenTicks = visibleTicks = bodyAge = 0;
    debug("Actor placed at " + Math.round(point.x) + ", " + Math.round(point.y) + ", " + Math.round(point.z));
  }

  private boolean visible(Minecraft mc, Vec3 feet) {
    Camera camera = mc.gameRenderer.mainCamera();
    // An uninitialised camera counts as visible, which holds back any spawn that waits for an
    // unseen spot.
    if (!camera.isInitialized()) return true;
    if (!CameraFrustum.isBodyOnScreen(camera, feet.x, feet.y, feet.z, 0)) return false;
    // The body is on screen, and at least one sightline from the player's eyes reaches 1.5 or 0.8
    // blocks above the feet.
    return FilmPlanner.clear(mc.level, player.getEyePosition(), feet.add(0, 1.5, 0))
            || FilmPlanner.clear(mc.level, player.getEyePosition(), feet.add(0, 0.8, 0));
  }

  private void removeActor() {
    if (body != null) ClientManifestationManager.get().remove(body.id());
    body = null;
    actor = null;
    // The shot is cleared with the actor, which frees walk to cue the next one.
    shot = null;
  }

  private boolean readable(Minecraft mc, Vec3 feet) {
    Camera camera = mc.gameRenderer.mainCamera();
    // Unlike visible, an uninitialised camera counts as not readable, so it never builds a
    // readable run.
    if (!camera.isInitialized()) return false;
    // Head and foot points at 1.7 and 0.1 blocks are projected for the framing test; both
    // sightlines start from the camera, not from the player's eyes.
    var head = CameraFrustum.project(camera, feet.add(0, 1.7, 0));
    var foot = CameraFrustum.project(camera, feet.add(0, 0.1, 0));
    return FilmReadability.framed(head.inFront() && foot.inFront(), head.ndcX(), head.ndcY(),
            foot.ndcX(), foot.ndcY()) && FilmPlanner.clear(mc.level, camera.position(), feet.add(0, 1.5, 0))
            && FilmPlanner.clear(mc.level, camera.position(), feet.add(0, 0.8, 0));
  }

  private static float yaw(Vec3 from, Vec3 to) {
    Vec3 d = to.subtract(from);
    // Gives the game's yaw convention: a direction of +z gives 0 and -x gives 90.
    return (float) Math.toDegrees(Math.atan2(-d.x, d.z));
  }

  private float pitch(Vec3 target) {
    Vec3 d = target.subtract(player.getEyePosition());
    // Negative means looking up; a target 1 block up and 1 across gives -45.
    return (float) -Math.toDegrees(Math.atan2(d.y, Math.hypot(d.x, d.z)));
  }

  private static double horizontal(Vec3 a, Vec3 b) {
    return Math.hypot(a.x - b.x, a.z - b.z);
  }

  private void pose(float yaw, float pitch) {
    // The yaw goes through FilmMotion.angle from the last view yaw, while pitch is clamped to ±80,
    // so 95 becomes 80.
    viewYaw = FilmMotion.angle(viewYaw, yaw, 1.0);
    viewPitch = Math.clamp(pitch, -80.0F, 80.0F);
    player.setYRot(viewYaw);
    player.setXRot(viewPitch);
    player.setSprinting(false);
  }

  private void debug(String message) {
    // Messages go to the log and to chat only when the request asked for debugging.
    if (!request.debug()) return;
    QuaraRenRemoved.LOGGER.info("Film: {}", message);
    player.sendSystemMessage(Component.literal("[Film] " + message));
  }

  private void finish(Minecraft mc, boolean notify, String reason) {
    // The finished flag makes repeated calls, such as a STOP followed by a disconnect, do nothing.
    if (finished) return;
    finished = true;
    // Clearing the input and then ticking it leaves zero key presses and movement before the old
    // input is restored.
    input.clear();
    input.tick();
    removeActor();
    player.input = oldInput;
    mc.options.setCameraType(oldCamera);
    // The HUD is toggled only if its state differs from the saved state.
    if (mc.gui.hud.isHidden() != oldHideGui) mc.gui.hud.toggle();
    mc.options.autoJump().set(oldAutoJump);
    active = null;
    debug(reason);
    // The server is told only when notify is set and the channel can send; server-triggered stops
    // pass false, so nothing is echoed back.
    if (notify && mc.getConnection() != null && ClientPlayNetworking.canSend(FilmPayload.TYPE)) {
      ClientPlayNetworking.send(new FilmPayload(request.session(), FilmPayload.STOP,
              false, request.slot(), request.distance()));
    }
  }

  /**
   * Turns the film's vector into key presses with a 0.05 dead zone: positive y is forward and
   * positive x is left. Sprint is always off.
   */
  private static final class FilmInput extends ClientInput {
    Vec2 vector = Vec2.ZERO;
    boolean jump;
    boolean crouch;

    void clear() { vector = Vec2.ZERO; jump = false; crouch = false; }

    @Override
    public void tick() {
      keyPresses = new Input(vector.y > 0.05, vector.y < -0.05, vector.x > 0.05,
              vector.x < -0.05, jump, crouch, false);
      moveVector = vector;
    }
  }
}
