// Stand-in for the FuckAdBlock detector: never reports an ad blocker.
(function() {
    var Fab = function() {};
    Fab.prototype.check = function() { return this; };
    Fab.prototype.clearEvent = function() { return this; };
    Fab.prototype.emitEvent = function() { return this; };
    Fab.prototype.on = function(detected, fn) { if (!detected && typeof fn === 'function') { setTimeout(fn, 1); } return this; };
    Fab.prototype.onDetected = function() { return this; };
    Fab.prototype.onNotDetected = function(fn) { return this.on(false, fn); };
    Fab.prototype.setOption = function() { return this; };
    window.FuckAdBlock = Fab;
    window.fuckAdBlock = new Fab();
})();
