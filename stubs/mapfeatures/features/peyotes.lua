-- Stand-in feature definitions (small cacti): every name the map generator places from this
-- file, all drawn with one placeholder model. Reclaim values grow with the size.
local features = {}

local function tree(description, factor)
  return {
    description = description,
    object = "peyote_cactus.s3o",
    blocking = true,
    reclaimable = true,
    energy = math.floor(40 * factor),
    metal = 0,
    damage = math.floor(60 * factor),
    footprintx = 1,
    footprintz = 1,
    customparams = {
      normaltex = "unittextures/standin_cactus_normal.tga",
    },
  }
end

for number = 1, 4 do
  features["peyote" .. number] = tree("Small cactus", 0.3)
end
return features
