-- Stand-in feature definitions (kapok trees): every name the map generator places from this
-- file, all drawn with one placeholder model. Reclaim values grow with the size.
local features = {}

local function tree(description, factor)
  return {
    description = description,
    object = "kapok_tree.s3o",
    blocking = true,
    reclaimable = true,
    energy = math.floor(40 * factor),
    metal = 0,
    damage = math.floor(60 * factor),
    footprintx = 1,
    footprintz = 1,
    customparams = {
      normaltex = "unittextures/standin_broadleaf_normal.tga",
    },
  }
end

for number = 1, 4 do
  features["kapok" .. number] = tree("Kapok tree", 1.2 + number * 0.2)
end
return features
