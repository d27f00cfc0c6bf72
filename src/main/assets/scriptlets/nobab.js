// Stand-in for the BlockAdBlock detector: never reports an ad blocker.
(function() {
    var Bab = function() {};
    Bab.prototype.check = function() { return this; };
    Bab.prototype.clearEvent = function() { return this; };
    Bab.prototype.emitEvent = function() { return this; };
    Bab.prototype.on = function(detected, fn) { if (!detected && typeof fn === 'function') { setTimeout(fn, 1); } return this; };
    Bab.prototype.onDetected = function() { return this; };
    Bab.prototype.onNotDetected = function(fn) { return this.on(false, fn); };
    Bab.prototype.setOption = function() { return this; };
    window.BlockAdBlock = Bab;
    window.blockAdBlock = new Bab();
})();
