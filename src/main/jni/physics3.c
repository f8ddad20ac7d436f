/*
 * Native side of ru.cylaren.GameEngine.PhysControler (library "physics3") over Chipmunk 7.
 * One world; bodies are numbered 0, 1, 2 ... from the last clear() and each has one shape.
 * aabbCast and getCollisionPairs report the uid a body was created with.
 * Layers are Chipmunk's categories and mask at once: two shapes meet when their layers share a bit.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <chipmunk/chipmunk.h>
#include <chipmunk/chipmunk_unsafe.h>

typedef struct {
	cpBody *body;
	cpShape *shape;
	int circle;
	cpFloat vLimit;		// speed limit (setLimits v)
	cpFloat wLimit;		// angular speed limit (setLimits w)
	cpVect force;		// kept until the next setForce
} Actor;

static cpSpace *space;
static Actor *actors;
static int numActors, maxActors;
static jint *pairs;		// uids, two a pair
static int numPairs, maxPairs;

static void velocityFunc(cpBody *body, cpVect gravity, cpFloat damping, cpFloat dt)
{
	Actor *a = &actors[(intptr_t)cpBodyGetUserData(body)];
	cpBodySetForce(body, a->force);
	cpBodyUpdateVelocity(body, gravity, damping, dt);
	cpBodySetVelocity(body, cpvclamp(cpBodyGetVelocity(body), a->vLimit));
	cpBodySetAngularVelocity(body, cpfclamp(cpBodyGetAngularVelocity(body), -a->wLimit, a->wLimit));
}

static cpBool pairPreSolve(cpArbiter *arb, cpSpace *s, cpDataPointer data)
{
	cpShape *a, *b;
	cpArbiterGetShapes(arb, &a, &b);
	if (numPairs == maxPairs) {
		maxPairs = maxPairs ? maxPairs * 2 : 64;
		pairs = realloc(pairs, maxPairs * 2 * sizeof(jint));
	}
	pairs[numPairs * 2] = (jint)(intptr_t)cpShapeGetUserData(a);
	pairs[numPairs * 2 + 1] = (jint)(intptr_t)cpShapeGetUserData(b);
	numPairs++;
	return cpTrue;
}

static int addActor(float x, float y, float m, cpFloat moment, int circle, float w, float h, int uid)
{
	if (numActors == maxActors) {
		maxActors = maxActors ? maxActors * 2 : 256;
		actors = realloc(actors, maxActors * sizeof(Actor));
	}
	int index = numActors++;
	Actor *a = &actors[index];
	cpBody *body;
	if (m == 0) {
		body = cpBodyNewStatic();
	} else {
		body = cpBodyNew(m > 0 ? m : -m, m > 0 ? moment : INFINITY);
		cpBodySetVelocityUpdateFunc(body, velocityFunc);
	}
	cpBodySetUserData(body, (cpDataPointer)(intptr_t)index);
	cpBodySetPosition(body, cpv(x, y));
	cpSpaceAddBody(space, body);
	a->body = body;
	a->shape = circle ? cpCircleShapeNew(body, w, cpvzero) : cpBoxShapeNew(body, w, h, 0);
	cpShapeSetUserData(a->shape, (cpDataPointer)(intptr_t)uid);
	cpSpaceAddShape(space, a->shape);
	a->circle = circle;
	a->vLimit = INFINITY;
	a->wLimit = INFINITY;
	a->force = cpvzero;
	return index;
}

static void clearActors(void)
{
	for (int i = 0; i < numActors; i++) {
		cpSpaceRemoveShape(space, actors[i].shape);
		cpSpaceRemoveBody(space, actors[i].body);
		cpShapeFree(actors[i].shape);
		cpBodyFree(actors[i].body);
	}
	numActors = 0;
	numPairs = 0;
}

JNIEXPORT void JNICALL
Java_ru_cylaren_GameEngine_PhysControler_createWorld(JNIEnv *env, jobject thiz, jfloat l, jfloat t, jfloat r, jfloat b, jfloat gx, jfloat gy)
{
	if (space) {
		clearActors();
		cpSpaceFree(space);
	}
	space = cpSpaceNew();
	cpSpaceSetGravity(space, cpv(gx, gy));
}

JNIEXPORT void JNICALL
Java_ru_cylaren_GameEngine_PhysControler_clear(JNIEnv *env, jobject thiz)
{
	clearActors();
}

/* w, h: full size of a box centred at x, y */
JNIEXPORT jint JNICALL
Java_ru_cylaren_GameEngine_PhysControler_createBox(JNIEnv *env, jobject thiz, jfloat x, jfloat y, jfloat w, jfloat h, jfloat m, jint uid)
{
	return addActor(x, y, m, m > 0 ? cpMomentForBox(m, w, h) : 0, 0, w, h, uid);
}

JNIEXPORT jint JNICALL
Java_ru_cylaren_GameEngine_PhysControler_createCircle(JNIEnv *env, jobject thiz, jfloat x, jfloat y, jfloat r, jfloat m, jint uid)
{
	return addActor(x, y, m, m > 0 ? cpMomentForCircle(m, 0, r, cpvzero) : 0, 1, r, r, uid);
}

JNIEXPORT void JNICALL
Java_ru_cylaren_GameEngine_PhysControler_setAngle(JNIEnv *env, jobject thiz, jint i, jfloat angle)
{
	cpBodySetAngle(actors[i].body, angle);
	cpSpaceReindexShapesForBody(space, actors[i].body);
}

JNIEXPORT void JNICALL
Java_ru_cylaren_GameEngine_PhysControler_setGravity(JNIEnv *env, jobject thiz, jfloat gx, jfloat gy)
{
	cpSpaceSetGravity(space, cpv(gx, gy));
}

/* iterations: the solver's iterations; positionIterations has no Chipmunk counterpart */
JNIEXPORT void JNICALL
Java_ru_cylaren_GameEngine_PhysControler_step(JNIEnv *env, jobject thiz, jfloat dt, jint iterations, jint positionIterations)
{
	cpSpaceSetIterations(space, iterations);
	cpSpaceStep(space, dt);
}

/* x, y, angle, 1 awake / 0 asleep for each index; an index of -1 leaves its four floats alone */
JNIEXPORT void JNICALL
Java_ru_cylaren_GameEngine_PhysControler_getStates(JNIEnv *env, jobject thiz, jintArray input, jint size, jfloatArray output)
{
	jint *idx = (*env)->GetIntArrayElements(env, input, NULL);
	jfloat *out = (*env)->GetFloatArrayElements(env, output, NULL);
	for (int i = 0; i < size; i++) {
		if (idx[i] < 0)
			continue;
		cpBody *body = actors[idx[i]].body;
		cpVect p = cpBodyGetPosition(body);
		out[i * 4] = p.x;
		out[i * 4 + 1] = p.y;
		out[i * 4 + 2] = cpBodyGetAngle(body);
		out[i * 4 + 3] = cpBodyIsSleeping(body) ? 0 : 1;
	}
	(*env)->ReleaseFloatArrayElements(env, output, out, 0);
	(*env)->ReleaseIntArrayElements(env, input, idx, JNI_ABORT);
}

JNIEXPORT void JNICALL
Java_ru_cylaren_GameEngine_PhysControler_setVelo(JNIEnv *env, jobject thiz, jint i, jfloat vx, jfloat vy)
{
	if (cpBodyGetType(actors[i].body) == CP_BODY_TYPE_DYNAMIC)
		cpBodySetVelocity(actors[i].body, cpv(vx, vy));
}

JNIEXPORT void JNICALL
Java_ru_cylaren_GameEngine_PhysControler_getVelo(JNIEnv *env, jobject thiz, jint i, jfloatArray velo)
{
	cpVect v = cpBodyGetVelocity(actors[i].body);
	jfloat out[2] = { v.x, v.y };
	(*env)->SetFloatArrayRegion(env, velo, 0, 2, out);
}

JNIEXPORT void JNICALL
Java_ru_cylaren_GameEngine_PhysControler_setForce(JNIEnv *env, jobject thiz, jint i, jfloat fx, jfloat fy)
{
	actors[i].force = cpv(fx, fy);
}

/* half sizes; a circle takes hw as its radius */
JNIEXPORT void JNICALL
Java_ru_cylaren_GameEngine_PhysControler_setSize(JNIEnv *env, jobject thiz, jint i, jfloat hw, jfloat hh)
{
	Actor *a = &actors[i];
	if (a->circle) {
		cpCircleShapeSetRadius(a->shape, hw);
	} else {
		cpVect verts[4] = { cpv(hw, -hh), cpv(hw, hh), cpv(-hw, hh), cpv(-hw, -hh) };
		cpPolyShapeSetVertsRaw(a->shape, 4, verts);
	}
	cpSpaceReindexShape(space, a->shape);
}

/*
 * v: speed limit, w: angular speed limit, applied when a step integrates velocities.
 * A velocity given by setVelo still moves the body for the next step (Ice's resting floe bobs
 * with setLimits(0, 0)); forces (Ice.calcForces) drive it up to v.
 */
JNIEXPORT void JNICALL
Java_ru_cylaren_GameEngine_PhysControler_setLimits(JNIEnv *env, jobject thiz, jint i, jfloat v, jfloat w)
{
	actors[i].vLimit = v;
	actors[i].wLimit = w;
}

JNIEXPORT void JNICALL
Java_ru_cylaren_GameEngine_PhysControler_setCollisionLayer(JNIEnv *env, jobject thiz, jint i, jint layers)
{
	cpShapeFilter filter = cpShapeGetFilter(actors[i].shape);
	filter.categories = filter.mask = (cpBitmask)layers;
	cpShapeSetFilter(actors[i].shape, filter);
}

JNIEXPORT void JNICALL
Java_ru_cylaren_GameEngine_PhysControler_setCollisionGroup(JNIEnv *env, jobject thiz, jint i, jint group)
{
	cpShapeFilter filter = cpShapeGetFilter(actors[i].shape);
	filter.group = (cpGroup)group;
	cpShapeSetFilter(actors[i].shape, filter);
}

JNIEXPORT void JNICALL
Java_ru_cylaren_GameEngine_PhysControler_setCollisionType(JNIEnv *env, jobject thiz, jint i, jint type)
{
	cpShapeSetCollisionType(actors[i].shape, (cpCollisionType)type);
}

/* contacts between shapes of types a and b are recorded on every step while they touch */
JNIEXPORT void JNICALL
Java_ru_cylaren_GameEngine_PhysControler_addCollisionPair(JNIEnv *env, jobject thiz, jint a, jint b)
{
	cpCollisionHandler *handler = cpSpaceAddCollisionHandler(space, (cpCollisionType)a, (cpCollisionType)b);
	handler->preSolveFunc = pairPreSolve;
}

/* writes at most size recorded pairs (uid of type a, uid of type b), returns how many, forgets all */
JNIEXPORT jint JNICALL
Java_ru_cylaren_GameEngine_PhysControler_getCollisionPairs(JNIEnv *env, jobject thiz, jintArray output, jint size)
{
	int count = numPairs < size ? numPairs : size;
	if (count > 0)
		(*env)->SetIntArrayRegion(env, output, 0, count * 2, pairs);
	numPairs = 0;
	return count;
}

typedef struct {
	jint *out;
	int max;
	int count;
} Cast;

static void castFunc(cpShape *shape, void *data)
{
	Cast *c = (Cast *)data;
	if (c->count < c->max)
		c->out[c->count] = (jint)(intptr_t)cpShapeGetUserData(shape);
	c->count++;
}

/* box {x1, y1, x2, y2}; returns how many shapes overlap it, writing at most size uids */
JNIEXPORT jint JNICALL
Java_ru_cylaren_GameEngine_PhysControler_aabbCast(JNIEnv *env, jobject thiz, jfloatArray box, jint layers, jint group, jintArray output, jint size)
{
	jfloat bb[4];
	(*env)->GetFloatArrayRegion(env, box, 0, 4, bb);
	Cast c;
	c.out = (*env)->GetIntArrayElements(env, output, NULL);
	c.max = size;
	c.count = 0;
	cpSpaceBBQuery(space, cpBBNew(bb[0], bb[1], bb[2], bb[3]),
		cpShapeFilterNew((cpGroup)group, (cpBitmask)layers, (cpBitmask)layers), castFunc, &c);
	(*env)->ReleaseIntArrayElements(env, output, c.out, 0);
	return c.count;
}
