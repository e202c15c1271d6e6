/*
 * Stand-in for the engine's JavaScript API (architect.js), which the library inlines into a
 * world and serves for architect://architect.js. It keeps a plain registry of the world's
 * objects, so that the engine's events (getObject(id).triggers.onClick() and the like) reach them.
 */
var AR = {
	objects: {},
	register: function (id, object) {
		AR.objects[id] = object;
		return object;
	}
};

function getObject(id) {
	return AR.objects[id];
}
