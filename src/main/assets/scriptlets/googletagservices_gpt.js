// Stand-in for the publisher tag library: runs queued callbacks, defines no slots.
(function() {
    var noop = function() { return this; };
    var slot = { addService: noop, defineSizeMapping: noop, setTargeting: noop, setCollapseEmptyDiv: noop,
        getSlotElementId: function() { return ''; }, getAdUnitPath: function() { return ''; } };
    var pubads = { addEventListener: noop, collapseEmptyDivs: noop, disableInitialLoad: noop, enableSingleRequest: noop,
        enableLazyLoad: noop, refresh: noop, clear: noop, setTargeting: noop, setPrivacySettings: noop,
        getSlots: function() { return []; } };
    var cmd = (window.googletag && window.googletag.cmd) || [];
    var tag = {
        apiReady: true, pubadsReady: true,
        cmd: { push: function(fn) { try { fn(); } catch (e) {} return 1; } },
        defineSlot: function() { return slot; }, defineOutOfPageSlot: function() { return slot; },
        destroySlots: function() { return true; }, display: function() {}, enableServices: function() {},
        pubads: function() { return pubads; }, sizeMapping: function() { return { addSize: noop, build: function() { return []; } }; }
    };
    window.googletag = tag;
    for (var i = 0; i < cmd.length; i++) { tag.cmd.push(cmd[i]); }
})();
